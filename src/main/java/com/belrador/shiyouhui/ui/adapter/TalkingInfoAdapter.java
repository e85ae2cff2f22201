/*
 * Binds lecture items to list rows that show a title, two dates and markers for whether audio and
 * video exist, and wires each row to its actions. A title click asks the server for a document
 * path and opens it. The audio and video areas start a player with an absolute URL. A menu button
 * offers edit, share, delete and attachments. Edit and in-app share return results to the hosting
 * activity with request codes 1 and 2. Delete removes the item locally only after the server
 * confirms.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ExplainLessonList;
import com.belrador.shiyouhui.ui.activity.MainActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.AppCenterUI;
import com.belrador.shiyouhui.ui.activity.detail.ExclosureUI;
import com.belrador.shiyouhui.ui.activity.detail.ShareDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.TalkingEditUI;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class TalkingInfoAdapter extends ListViewBaseAdapter<ExplainLessonList> {

	/**
	 * Each label's index is the which value in the switch in getView, so reordering the labels
	 * changes which action runs.
	 */
	private String[] manages={"编辑","分享","删除","附件"};
	boolean isPlaying=true;
	public TalkingInfoAdapter(List<ExplainLessonList> list, Context context) {
		super(list, context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every listener below captures this item, so each action works on what this row shows at
		// bind time. The listeners are set again on each bind because rows are recycled.
		final ExplainLessonList info = list.get(position);
		ViewHolder holder=null;
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.talking_item, null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.title);
			holder.show_audio=(LinearLayout) convertView.findViewById(R.id.show_audio);
			holder.show_video=(LinearLayout) convertView.findViewById(R.id.show_video);
			holder.audio=(ImageView) convertView.findViewById(R.id.audio);
			holder.vedio=(ImageView) convertView.findViewById(R.id.vedio);
			holder.bt=(TextView) convertView.findViewById(R.id.bt);
			holder.create=(TextView) convertView.findViewById(R.id.create_time);
			holder.last_edit=(TextView) convertView.findViewById(R.id.last_edit);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		holder.bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setTitle("请选择");
				builder.setItems(manages, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case 0:	//编辑
							// The cast below requires mContext to be an Activity; the edit result
							// comes back with request code 1.
							Intent intent=new Intent(mContext, TalkingEditUI.class);
							intent.putExtra("info",info);
							((Activity)mContext).startActivityForResult(intent, 1);
							break;
						case 1:	//分享
							AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
							builder.setTitle("提示");
							builder.setMessage("请选择分享类型");
							// The negative button opens the in-app audio or video choice. The
							// positive one passes the title, a share text, the id and the value 2
							// to AppCenterUI.
							builder.setNegativeButton("站内分享", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showShareChoice(info);
								}
							});
							builder.setPositiveButton("其他分享", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppCenterUI.afterCreate(info.title,mContext.getString(R.string.share_talk),mContext,info.id,2);
								}
							});
							builder.show();
							break;
						case 2:
							// Deletion starts at once, with no confirmation step.
							deleteTalking(info);
							break;
						case 3:
							Intent intent2=new Intent(mContext, ExclosureUI.class);
							intent2.putExtra("id", info.id);
							mContext.startActivity(intent2);
							break;
						
						default:
							break;
						}
					}
				});
				builder.show();
			}
		});
		holder.title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks the server for the document path. State "1" opens it, "2" does nothing, "3"
				// reports a missing file. Any other state is silently ignored; a parse error or a
				// network failure shows a toast.
				SokeApi.loadData("getExplainResourcePath.html", new RequestParams("id", info.id), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// If the state key is missing, getString throws and the catch below
							// shows the data error toast.
							JSONObject jsonObject=new JSONObject(new String(responseBody));
							String state=jsonObject.getString("state");
							if("1".equals(state)){
								//done
								AppCenterUI.checkPdf(mContext, jsonObject.getString("resourcePath"));
							}else if("2".equals(state)){
								//未完成
								
							}else if("3".equals(state)){
								ToastUtils.show("该文件不存在");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
						
					}
				});
			}
		});
		holder.show_audio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext, VedioUI.class);
				// The URL is the store path followed by audio_w_res_name, while clickability is
				// decided by audio_res_name.
				intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(info.audio_store_path+info.audio_w_res_name));
				intent.putExtra("noCommends", true);
				mContext.startActivity(intent);
			}
		});
		holder.show_video.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext, VedioUI.class);
				intent.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(info.video_store_path+info.video_w_res_name));
				
				intent.putExtra("noCommends", true);
				mContext.startActivity(intent);
			}
		});
		// Markers and clickability are reset first because a recycled row keeps the previous
		// item's state. This must stay after the setOnClickListener calls above, since registering
		// a listener makes a view clickable again.
		holder.audio.setBackgroundResource(R.drawable.unchosed);
		holder.vedio.setBackgroundResource(R.drawable.unchosed);
		holder.show_audio.setClickable(false);
		holder.show_video.setClickable(false);
		if(!TextUtils.isEmpty(info.audio_res_name)){	//音频存在
			holder.audio.setBackgroundResource(R.drawable.chosed);
			holder.show_audio.setClickable(true);
		}
		if(!TextUtils.isEmpty(info.video_res_name)){	//视频存在
			holder.vedio.setBackgroundResource(R.drawable.chosed);
			holder.show_video.setClickable(true);
		}
		
		
		
		holder.title.setText(info.title);
		// Shows only the text before the first "T", so a value of the form dayTtime shows the day
		// part; a value without "T" shows whole.
		holder.create.setText("创建时间："+info.create_time.split("T")[0]);
		holder.last_edit.setText("最后编辑："+info.modify_time.split("T")[0]);
		return convertView;
	}

	/**
	 * Sends the item's id. On success it removes that same object from list and redraws; otherwise
	 * it shows a failure toast. An exception while reading the response is also shown as a
	 * failure.
	 */
	private void deleteTalking(final ExplainLessonList explainLessonList) {
		SokeApi.loadData("deleteExplainLesson.html", new RequestParams("id", explainLessonList.id), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						list.remove(explainLessonList);
						notifyDataSetChanged();
					}else{
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("删除失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
		
	}

	/**
	 * Lets the user pick audio or video to share, and a choice whose res_name is empty only shows
	 * a toast. Audio sends resource_id and video sends resource_id_flv to ShareDetailUI, started
	 * for request code 2, which requires mContext to be a MainActivity.
	 */
	protected void showShareChoice(final ExplainLessonList info) {
		
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		final String choices[]={"分享音频","分享视频"};
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			// Shared by both cases; each case assigns a new Intent before using it.
			Intent intent;	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if(TextUtils.isEmpty(info.audio_res_name)){	//音频不存在
						ToastUtils.show("资源不存在，无法分享");
					}else{
						intent=new Intent(mContext, ShareDetailUI.class);
						intent.putExtra("id", info.resource_id);
						((MainActivity)mContext).startActivityForResult(intent,2);
					}
					break;
				case 1:
					if(TextUtils.isEmpty(info.video_res_name)){	//视频不存在
						ToastUtils.show("资源不存在，无法分享");
					}else{
						intent=new Intent(mContext, ShareDetailUI.class);
						intent.putExtra("id", info.resource_id_flv);
						((MainActivity)mContext).startActivityForResult(intent,2);
					}
					break;
				default:
					break;
				}
			}
		});
		builder.setTitle("分享类型选择：");
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Caches the row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout show_audio;
		LinearLayout show_video;
		TextView title;
		TextView create;
		TextView last_edit;
		ImageView audio;
		ImageView vedio;
		TextView bt;
	}
}
