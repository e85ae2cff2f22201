/*
 * Shows the sign-up progress of one public activity: the activity passed in the "info" intent
 * extra decides how many attribute rows each entry gets, and the server's sign list for that
 * activity's id fills a list under a titled bar. getLayoutId reads the extra and the row count.
 * initBarTint wires the bar, starts the request and attaches the adapter. The request callback
 * then appends entries to the list the adapter shares and refreshes it. Each list item is a
 * vertical stack of label/value rows, built once per inflated view and refilled on every bind.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MyJoinPublicActs;
import com.belrador.shiyouhui.bean.PublicActInfoList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PublicActivityPlayerInfoUI extends BaseActivity implements View.OnClickListener  {
	/**
	 * Read from the intent in getLayoutId; its signAttrs list supplies both the row count and the
	 * row labels.
	 */
	private PublicActInfoList.OpenActivities info; //param
	private List<MyJoinPublicActs.ActivitySigns> activitySigns = new ArrayList<>();
	private MyAdapter adpter;
	private ListView listView ;
	/**
	 * Number of sign-up attributes the activity defines. It is set once per screen, so every
	 * inflated item gets the same number of extra rows, which keeps recycled views
	 * interchangeable.
	 */
	private int sign_count = 0;
	@Override
	public int getLayoutId() {
		info = (PublicActInfoList.OpenActivities) getIntent().getSerializableExtra("info");
		sign_count = info.signAttrs.size();
		return R.layout.pub_act_player_info_ui;
	}
	
	protected void initBarTint() {
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		listView = (ListView) findViewById(R.id.list);
		
		((TextView)title_bar.getChildAt(0)).setText("报名进度");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		getPlayerInfo();
		adpter = new MyAdapter(activitySigns, this);
		listView.setAdapter(adpter);
	}
	
	private void getPlayerInfo(){
		SokeApi.loadData("activity/openActivity/getSignList", new RequestParams("id",info.id),new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)){
						MyJoinPublicActs  playerInfo = GsonUtils.fromJson(arg2, MyJoinPublicActs.class);
						// Entries are appended, not replaced, into the same list the adapter
						// holds, so notifyDataSetChanged shows them without building a new
						// adapter.
						activitySigns.addAll(playerInfo.activitySigns);
						adpter.notifyDataSetChanged();
					}else{
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					// A parse failure is reported with the same message as a response Utils.isOK
					// rejects.
					ToastUtils.show("数据异常");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	class MyAdapter extends ListViewBaseAdapter{

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.pub_act_player_item, null);
				// Appends sign_count - 1 rows under the item. With sign_count 4, for example, the
				// loop runs i = 0, 1, 2: the first two rows are labelled from signAttrs entries 2
				// and 3, and the third, where i equals sign_count - 2, is labelled as the sign-up
				// code row.
				if (sign_count>0) {
					for(int i=0;i<sign_count - 1;i++){
						LinearLayout linearLayout = (LinearLayout) View.inflate(mContext, R.layout.pub_act_player_info_single_item, null);
						if (i == sign_count - 2){
							((TextView)linearLayout.getChildAt(0)).setText("报名码");
						}else{
							((TextView)linearLayout.getChildAt(0)).setText(info.signAttrs.get(i+2).name);
						}
						((LinearLayout)convertView).addView(linearLayout);
					}
				}
			}
			// The element is cast because MyAdapter extends the raw ListViewBaseAdapter.
			MyJoinPublicActs.ActivitySigns playerInfo = (MyJoinPublicActs.ActivitySigns) list.get(position);
			for(int i=0;i<((LinearLayout)convertView).getChildCount();i++){
				LinearLayout linearLayout = (LinearLayout) ((LinearLayout)convertView).getChildAt(i);
				// Every row but the last takes its label from signAttrs at the same index,
				// replacing any label set when it was built. Its value is picked by index: 0 is
				// the name, 1 the phone, and 2 to 7 the matching attrs fields. Rows past index 7
				// keep the value text they already had.
				if(i < ((LinearLayout)convertView).getChildCount() - 1)
				{
					((TextView)linearLayout.getChildAt(0)).setText(info.signAttrs.get(i).name);
					switch (i){
						case 0:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.name);break;
						case 1:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.phone);break;
						case 2:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs2);break;
						case 3:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs3);break;
						case 4:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs4);break;
						case 5:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs5);break;
						case 6:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs6);break;
						case 7:((TextView)linearLayout.getChildAt(1)).setText(playerInfo.attrs.attrs7);break;
					}
				}	
				else{
					// the last row shows the sign code
					((TextView)linearLayout.getChildAt(1)).setText(playerInfo.signCode);
				}

			}
			return convertView;
		}
		
	}

}
