/*
 * Binds message rows for a list whose mode is set by flag, and deletes or recovers the ticked
 * messages on a server. Ticking a row or calling selectAll adds items to selectedList, while
 * nonSelect and every notifyDataSetChanged call empty it. remove turns selectedList into a
 * comma-separated id string, posts it, and on a positive reply drops those items from list. reuse
 * sets a field before calling remove so the same ids go to the recover endpoint instead.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MsgInfo.MessageInfoToList;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MsgAdapter extends ListViewBaseAdapter<MessageInfoToList>{

	/**
	 * Items the user has ticked, held by reference; addItem checks contains first, so the list
	 * holds no duplicates.
	 */
	private List<MessageInfoToList> selectedList=new ArrayList<MessageInfoToList>();
	private boolean selectedAll;
	private boolean nonselected;
	/**
	 * Mode: 2 shows recipients, hides read state and sends s_id values; other values show senders
	 * and send r_id. The values 1, 2 and 3 also pick the delete endpoint in remove.
	 */
	private int flag;
	public MsgAdapter(List<MessageInfoToList> list, Context context,int flag) {
		super(list, context);
		this.flag=flag;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if(convertView==null){
			holder=new Holder();
			convertView=View.inflate(mContext,R.layout.msg_item, null);
			holder.check=(TextView) convertView.findViewById(R.id.check);
			holder.check.setTag(true);
			holder.sender=(TextView) convertView.findViewById(R.id.sender);
			holder.sender.setTag(position);
			holder.state=(TextView) convertView.findViewById(R.id.state);
			holder.type=(TextView) convertView.findViewById(R.id.type);
			holder.time=(TextView) convertView.findViewById(R.id.time);

			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		MessageInfoToList info=list.get(position);
		holder.check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TLog.log("position=" + position);
				// The tag on the check view is true while the row is unticked, so this branch
				// ticks it; clearing nonselected stops later rebinds from unticking it again.
				if((boolean)v.getTag()){
					v.setBackgroundResource(R.drawable.chosed);
					v.setTag(false);
					nonselected=false;
					addItem(position);

				}else{
					v.setBackgroundResource(R.drawable.unchosed);
					v.setTag(true);
					removeItem(position);
				}

			}
		});
		// Restores the tick from selectedList, since a recycled view still carries the previous
		// row's background and tag.
		if(selectedList.contains(info)){
			holder.check.setBackgroundResource(R.drawable.chosed);
			holder.check.setTag(false);
		}else{
			holder.check.setBackgroundResource(R.drawable.unchosed);
			holder.check.setTag(true);
		}
		if(flag==2){
			holder.sender.setText("收件人："+info.receiver_stag);
		}else{
			holder.sender.setText("发件人："+info.sendor_stag);
		}
		holder.type.setText("类    型："+info.message_type);
		// Shows the server timestamp with its "T" separator replaced by a space.
		holder.time.setText("时    间："+info.create_time.replace("T", " "));
		if(flag==2){
			holder.state.setVisibility(View.GONE);
		}else{
			if("N".equals(info.states)){
				holder.state.setText("未读");
			}else{
				holder.state.setText("已读");
			}
		}

		// Select-all keeps bound rows ticked, and the flag stays on until nonSelect runs.
		if(selectedAll){
			holder.check.setBackgroundResource(R.drawable.chosed);
			holder.check.setTag(false);
			addItem(position);
		}
		if(nonselected){
			holder.check.setBackgroundResource(R.drawable.unchosed);
			holder.check.setTag(true);
			removeItem(position);
		}

		return convertView;
	}

	protected void removeItem(int position) {

		if (selectedList.contains(list.get(position))) {
			selectedList.remove(list.get(position));
		}
	}
	protected void addItem(int position) {
		if(!selectedList.contains(list.get(position))){
			selectedList.add(list.get(position));
		}
	}

	public void selectAll(boolean selected){
		this.selectedAll=selected;
		// Must run before the loop: the overridden notifyDataSetChanged empties selectedList, so
		// adding first would lose every item.
		notifyDataSetChanged();
		if(selected){
			for(int i=0;i<list.size();i++){
				addItem(i);
			}
		}
		nonselected=false;
	}

	public void nonSelect(boolean none){
		this.nonselected=none;
		// The refresh clears selectedList, and while nonselected stays true each row bound
		// afterwards is drawn unticked and removed again.
		notifyDataSetChanged();
		selectedAll=false;
	}

	public void remove(){
		TLog.log(selectedList.size()+"");
		// With nothing ticked no request is sent, and reuse is reset so a later plain delete is
		// not sent as a recover.
		if(selectedList.size()==0){
			ToastUtils.show("您没有选则任何邮件");
			reuse=false;
			return;
		}

		StringBuffer sb=new StringBuffer();
		// Joins ids with commas and no trailing comma; ticked items with ids 5 and 8 give "5,8".
		for(int i=0;i<selectedList.size();i++){
			if(i==selectedList.size()-1){
				if(flag==2){
					sb.append(selectedList.get(i).s_id);
				}else{
					sb.append(selectedList.get(i).r_id);
				}
			}else{
				if(flag==2){
					sb.append(selectedList.get(i).s_id+",");
				}else{
					sb.append(selectedList.get(i).r_id+",");
				}
			}
		}

		String url=null;
		switch(flag){
		case 1:
			url="deleteMsg.html";
			break;
		case 2:
			url="deleteAlreadySendMsg.html";
			break;
		case 3:
			url="deleteDustbinMsg.html";
			break;

		}
		RequestParams params=new RequestParams("objectString", sb.toString());

		if(flag==1){
			params.put("type", "D");
		}
		// A recover request replaces the endpoint chosen by flag but keeps the same id string and
		// params.
		if(reuse){
			url="recoverDustbinMsg.html";
		}
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onFinish() {
				// Resets reuse once the request ends, whatever its outcome.
				reuse=false;
				super.onFinish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {


				try {
					JSONObject deal=new JSONObject(new String(responseBody));
					// The reply is JSON whose boolean statues field marks success; a missing field
					// or unparseable body lands in the catch.
					if(deal.getBoolean("statues")){
						if(reuse){
							ToastUtils.show("恢复成功");
						}else{
							ToastUtils.show("删除成功");
						}
						// Drops the handled messages; nonSelect(true) then clears selectedList so
						// rows redraw unticked.
						list.removeAll(selectedList);
						nonSelect(true);
						notifyDataSetChanged();

					}else{
						ToastUtils.show("删除失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("网络异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}

		});

	}

	@Override
	public void notifyDataSetChanged() {
		// Clearing before super means any refresh, including those from selectAll, nonSelect or a
		// successful delete, drops the current selection.
		selectedList.clear();
		super.notifyDataSetChanged();
	}
	class Holder{
		TextView check;
		TextView sender;
		TextView type;
		TextView state;
		TextView time;
	}
	/**
	 * Set only by reuse(); cleared when its request finishes or when remove finds nothing
	 * selected.
	 */
	private boolean reuse=false;
	public void reuse() {
		reuse=true;
		remove();
	}
}
