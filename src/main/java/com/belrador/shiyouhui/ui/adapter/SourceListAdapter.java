/*
 * Binds resource items to list rows with a type icon, a name and a tick-box, and keeps the ticked
 * items in selectedList for deletion on the server. A tick-box click adds or removes its own row's
 * item. selectAll and nonSelect set flags that each later getView applies to every row it binds.
 * The overridden notifyDataSetChanged empties selectedList every time, so any refresh drops the
 * current selection. remove sends the selected ids in one request and, on success, drops those
 * items and clears every tick.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SourceListAdapter extends ListViewBaseAdapter<ResourceList> {
	/**
	 * When true, each row bound shows a tick and adds its item; cleared by any tick-box click and
	 * by nonSelect.
	 */
	private boolean selectedAll;
	/**
	 * Ticked items, free of duplicates because addItem checks contains first; emptied by every
	 * notifyDataSetChanged.
	 */
	private List<ResourceList> selectedList=new ArrayList<ResourceList>();
	/**
	 * When true, each row bound shows an empty box and removes its item; cleared by a tick-box
	 * click and by selectAll.
	 */
	private boolean nonselected;
	/**
	 * Only when true does getView make the tick-box visible; otherwise it keeps the layout's
	 * visibility.
	 */
	private boolean flag;
	public SourceListAdapter(List<ResourceList> list, Context context) {
		this(list, context,false);
	}
	
	public SourceListAdapter(List<ResourceList> list, Context context,boolean flag) {
		super(list, context);
		this.flag=flag;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder=null;
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.listview_item, null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.title);
			holder.type=(TextView) convertView.findViewById(R.id.info1);
			holder.doctype=(TextView) convertView.findViewById(R.id.info2);
			holder.doctype.setVisibility(View.GONE);
			holder.resource_type=(ImageView) convertView.findViewById(R.id.resource_type);
			holder.choosen=(ImageView) convertView.findViewById(R.id.choose);
			if(flag){
				holder.choosen.setVisibility(View.VISIBLE);
			}
			// The Boolean tag means "a click will select": true while unticked, false while
			// ticked.
			holder.choosen.setTag(true);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Set on every bind, not only on creation, so a recycled row's listener uses the position
		// it now shows.
		holder.choosen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedAll=false;
				nonselected=false;
				if((Boolean) v.getTag()){
					v.setBackgroundResource(R.drawable.chosed);
					v.setTag(false);
					addItem(position);
				}else{
					v.setBackgroundResource(R.drawable.unchosed);
					v.setTag(true);
					removeItem(position);
				}
			}
		});
		holder.type.setText("资源类型:"+list.get(position).resource_type);
		// Restores the tick from selectedList because a recycled row may still show the previous
		// item's state.
		if(selectedList.contains(list.get(position))){
			holder.choosen.setBackgroundResource(R.drawable.chosed);
			holder.choosen.setTag(false);
		}else{
			holder.choosen.setBackgroundResource(R.drawable.unchosed);
			holder.choosen.setTag(true);
		}
		 // The icon is chosen by exact match of the type text; any other value, null included,
		 // gets the generic file icon.
		 if("音频".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_music);
		}
		else if("视频".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_video);
		}
		else if("pdf文档".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_pdf);
		}else if("word文档".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_doc);
		}
		else if("幻灯片".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_ppt);
		}else if("网页".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_html);
		}
		 else if("表格".equals(list.get(position).resource_type)){
			holder.resource_type.setBackgroundResource(R.drawable.icon_xls);
		}
		 else if("图片".equals(list.get(position).resource_type)){
			 holder.resource_type.setBackgroundResource(R.drawable.img_default);
		 }
		 else{
			 holder.resource_type.setBackgroundResource(R.drawable.icon_file);
		 }
		
		
		// These flags override the per-item state above. With selectedAll set, each row bound adds
		// its item; a click on any tick-box clears both flags.
		if(selectedAll){
			holder.choosen.setBackgroundResource(R.drawable.chosed);
			holder.choosen.setTag(false);
			addItem(position);
		}
		if(nonselected){
			holder.choosen.setBackgroundResource(R.drawable.unchosed);
			holder.choosen.setTag(true);
			removeItem(position);
		}
		
		holder.title.setText(list.get(position).alias_name);
		return convertView;
	}


	protected void removeItem(int position) {
		if(selectedList.contains(list.get(position))){
			selectedList.remove(list.get(position));
		}
	}

	protected void addItem(int position) {
		if(!selectedList.contains(list.get(position))){
			selectedList.add(list.get(position));
		}
		
	}

	class ViewHolder{
		TextView title;
		TextView type;
		TextView doctype;
		ImageView choosen;
		ImageView resource_type;
	}

	/**
	 * notifyDataSetChanged clears selectedList first; select all then adds every item, and rows
	 * are redrawn with the new flag.
	 */
	public void selectAll(boolean b) {
		this.selectedAll=b;
		notifyDataSetChanged();
		if(b){
			selectedList.addAll(list);
		}
		nonselected=false;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		selectedList.clear();
	}

	/**
	 * The refresh empties selectedList first, then rows bound with nonselected set clear their
	 * ticks.
	 */
	public void nonSelect(boolean b) {
		this.nonselected=b;
		notifyDataSetChanged();
		selectedAll=false;
	}

	public void remove() {
		TLog.log(selectedList.size()+"");
		// With nothing selected only a toast is shown and no request goes out. Otherwise the ids
		// are joined with commas: ids 3, 7 and 9 give "3,7,9".
		if(selectedList.size()==0){
			ToastUtils.show("您没有选中任何资源");
		}else{
			StringBuffer sb=new StringBuffer();
			
			for (int i = 0; i < selectedList.size(); i++) {
				if(i==selectedList.size()-1){
					sb.append(selectedList.get(i).id);
				}else{
					sb.append(selectedList.get(i).id+",");
				}
			}
			RequestParams params=new RequestParams("objectString", sb.toString());
			// Copied because selectedList can change or be cleared before the response arrives.
			final List<ResourceList> sentList=new ArrayList<ResourceList>(selectedList);
			
			SokeApi.loadData("deleteResource.html", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							ToastUtils.show("删除成功");
							// Removes the items whose ids were sent in this request.
							list.removeAll(sentList);
							// Leaves nonselected set, so every redrawn row shows an empty box
							// until a tick-box is clicked.
							nonSelect(true);
							notifyDataSetChanged();
						}
						else{
							ToastUtils.show("删除失败");
						}
							
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("网络异常");
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}
		
	}
}
