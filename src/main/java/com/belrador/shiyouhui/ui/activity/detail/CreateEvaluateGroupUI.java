/*
 * Activity form that creates an evaluation group, or edits one when the "update" extra is true and
 * "groupInfo" carries its data. initBarTint reads those extras, builds the views and loads the
 * user's joined organizations from getMyJoinOrgInfoList.html into the org spinner. That spinner
 * has an extra first entry meaning no organization, and the price row is shown only for that
 * entry. createPreGroup maps the form to RequestParams and posts to updateEvaluateGroup.html or
 * insertEvaluateGroup.html. The confirm button is disabled on click and re-enabled on every path
 * that leaves the form open.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateGroupUpdateInfo;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateEvaluateGroupUI extends BaseActivity implements View.OnClickListener{
	private RelativeLayout titlebar;
	private Button sure,cancel;
	private EditText name,des;
	/**
	 * This first holds the group's org id. Once the org list loads and the id is matched, it holds
	 * that organization's spinner position instead.
	 */
	private int current_org;
	private EvaluateGroupUpdateInfo.EvaluateLessonTO groupInfo;
	private EditText price;
	private Spinner  file_type,org,limit;
	private LinearLayout price_item;
	private OrgListInfo info;
	/**
	 * flag stays true while current_org still holds an org id rather than a spinner position.
	 */
	private boolean update=false,flag=false;
	@Override
	public int getLayoutId() {
		return R.layout.create_eva_group;
	}
	@Override
	protected void initBarTint() {
		super.initBarTint();
		titlebar = ( RelativeLayout) findViewById(R.id.title_bar);
		((TextView)titlebar.getChildAt(0)).setText("创建评课组");
		update=getIntent().getBooleanExtra("update",false);
		if(update){
			((TextView)titlebar.getChildAt(0)).setText("修改评课组");
			groupInfo=(EvaluateGroupUpdateInfo.EvaluateLessonTO) getIntent().getSerializableExtra("groupInfo");
			TLog.log("groupInfo"+groupInfo.toString());
			if(!TextUtils.isEmpty(groupInfo.org_id+"")){
				// In edit mode the group's org id is copied here and flagged for conversion once
				// the list arrives.
				current_org=groupInfo.org_id;
				flag=true;
			}
		}
		
		titlebar = ( RelativeLayout) findViewById(R.id.title_bar);
		titlebar.getChildAt(2).setVisibility(View.VISIBLE);
		titlebar.getChildAt(2).setOnClickListener(this);
		initView();
		// Until this request succeeds, info stays null and createPreGroup refuses to submit.
		SokeApi.loadData("getMyJoinOrgInfoList.html", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String result=new String(arg2);
				Gson gson=new Gson();
				info=gson.fromJson(result, OrgListInfo.class);
				// The array is one longer than the list so that slot 0 is the no-organization
				// entry; with 2 organizations, orgs has length 3 and organization i sits at i+1.
				String[] orgs=new String[info.orgInfoList.size()+1];
				orgs[0]="不选择任何机构";
					for(int i=0;i<info.orgInfoList.size();i++){
						orgs[i+1]=info.orgInfoList.get(i).org_name;
						// On a match at index i, current_org becomes i+1 and flag is cleared, so
						// later iterations no longer compare that position against ids. For
						// example, org id 57 at index 1 gives current_org 2.
						if(flag){
							if(current_org==info.orgInfoList.get(i).id){
								current_org=i+1;
								flag=false;
							}
						}
					}
				TLog.log(result);
				org.setAdapter(new ArrayAdapter<>(CreateEvaluateGroupUI.this,
						R.layout.textview_normal, orgs));
				// The selection is restored only when a match cleared flag; otherwise the spinner
				// keeps its default first entry.
				if(update&&!flag){
					org.setSelection(current_org);
					if(org.getSelectedItemPosition()==0){
						// This writes the raw double, so a price of 12 appears as 12.0.
						price.setText(""+groupInfo.evaluate_price);
					}
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}
	 /**
	  * Spinner position maps to the server's file_limit as 0 to 2, 1 to 0 and 2 to 1. initData and
	  * createPreGroup apply this mapping in opposite directions.
	  */
	 private String [] file_types={"不限","文档","视频"};
	 /**
	  * The position in this list is sent directly as contribute_limit, and initData restores it
	  * with setSelection.
	  */
	 private String [] limits={"接受所有评课及活动","评课及活动需要审核","不接受任何评课及活动"};
	private void initView() {
		name=(EditText)findViewById(R.id.name);
		price_item=(LinearLayout)findViewById(R.id.price_item);
		des=(EditText)findViewById(R.id.des);
		price=(EditText)findViewById(R.id.price);
		org=(Spinner)findViewById(R.id.org);
		limit=(Spinner)findViewById(R.id.limit);
		file_type=(Spinner)findViewById(R.id.file_type);
		sure=(Button)findViewById(R.id.sure);
		sure.setOnClickListener(this);
		cancel=(Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		((TextView)findViewById(R.id.simple_desc)).setText("简介：");
	
		org.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position 0 is the no-organization entry, the only case in which a price is sent.
				if(i==0){
					price_item.setVisibility(View.VISIBLE);
				}else{
					price_item.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		file_type.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, file_types));
		limit.setAdapter(new ArrayAdapter<>(this, R.layout.textview_normal, limits));
		// initData runs after the adapters are set, so its setSelection calls act on filled
		// spinners.
		if(update)
			initData();
	}
	
	
	
	private void initData() {
		name.setText(groupInfo.group_name);
		des.setText(groupInfo.description);
		
		// A file_limit outside 0 to 2 leaves the spinner on its default first entry.
		switch(groupInfo.file_limit){
		case 0:
			file_type.setSelection(1);
			break;
		case 1:
			file_type.setSelection(2);
			break;
		case 2:
			file_type.setSelection(0);
			break;
		}
		// A whole price shows without a fraction (12), any other with it (12.5).
		price.setText(groupInfo.evaluate_price%1==0?""+(int)groupInfo.evaluate_price:""+groupInfo.evaluate_price);
		limit.setSelection(groupInfo.contribute_limit);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:
			// The button is disabled to stop repeat submissions while a request is pending.
			sure.setClickable(false);
			createPreGroup();
			break;
		case R.id.back:
			finish();
			break;
		}
	}
	/**
	 * 创建评课组
	 */
	private void createPreGroup() {
		if(TextUtils.isEmpty(name.getText().toString())){
			ToastUtils.show("请填写评课组名称");
			sure.setClickable(true);
		}else if(info==null){
			ToastUtils.show("网络异常");
			sure.setClickable(true);
		}else{
			RequestParams params=new RequestParams();
			//org_id
			int position=org.getSelectedItemPosition();
			// Org spinner position p refers to orgInfoList[p-1], and position 0 sends org_id 0.
			params.put("evaluateLessonTO.group_name", name.getText().toString());
			params.put("evaluateLessonTO.description", des.getText().toString());
			if(info.orgInfoList.size()>0){
				if(position>0){
					params.put("evaluateLessonTO.org_id", info.orgInfoList.get(position-1).id);
				}else{
					params.put("evaluateLessonTO.org_id", 0);
					// The price is sent only when no organization is chosen. Its key is
					// evaluateLessonTO.evaluate_price on update and price on create, and an empty
					// field is sent as "0".
					params.put(update?"evaluateLessonTO.evaluate_price":"price", TextUtils.isEmpty(price.getText())?"0":(Object)price.getText());
				}
			}else{
				// With an empty org list the spinner holds only the no-organization entry, so the
				// price is sent with org_id 0.
				params.put(update?"evaluateLessonTO.evaluate_price":"price", TextUtils.isEmpty(price.getText())?"0":(Object)price.getText());
				params.put("evaluateLessonTO.org_id", 0);
			}
			// Inverse of the file_types mapping, so position 0 (不限) is sent as 2.
			int file_limit=2;
			switch(file_type.getSelectedItemPosition()){
			case 0:
				file_limit=2;
				break;
			case 1:
				file_limit=0;
				break;
			case 2:
				file_limit=1;
				break;
			}
			params.put("evaluateLessonTO.file_limit", file_limit);
			params.put("evaluateLessonTO.contribute_limit", limit.getSelectedItemPosition());
			if(update){
				// The update request also carries the group's id.
				params.put("evaluateLessonTO.id",groupInfo.id);
				SokeApi.loadData("updateEvaluateGroup.html", params, new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							// state is read as a string, so the comparisons below match both "1"
							// and 1 in the response.
							String state=new JSONObject(new String(arg2)).getString("state");
							if("1".equals(state)){
								ToastUtils.show("修改成功");
								Intent data=new Intent();
								data.putExtra("title", name.getText().toString());
								// On success the caller receives "title", "org" ("/" when no
								// organization), "price" only when position is 0, and "desc".
								data.putExtra("org", position==0?"/":info.orgInfoList.get(position-1).org_name);
								if(position==0)
								data.putExtra("price", TextUtils.isEmpty(price.getText())?"0":price.getText().toString());
								data.putExtra("desc",des.getText().toString() );
								setResult(1, data);
								finish();
							}else if("2".equals(state)){

								sure.setClickable(true);
								ToastUtils.show("简介过长");
							}else if("3".equals(state)){
								ToastUtils.show("该评课组名已存在，请换一个评课组名");
								sure.setClickable(true);
							}else{
								ToastUtils.show("创建失败");
								sure.setClickable(true);
							}
						} catch (Exception e) {
							// This catches a non-JSON body or a missing state.
							sure.setClickable(true);
							ToastUtils.show("创建失败");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						sure.setClickable(true);
						ToastUtils.show("创建失败");
					}
				});
			}else{	
				SokeApi.loadData("insertEvaluateGroup.html", params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							String state=new JSONObject(new String(arg2)).getString("state");
							if("1".equals(state)){
								ToastUtils.show("创建成功");
								setResult(2);
								finish();
							}else if("2".equals(state)){
								sure.setClickable(true);
								ToastUtils.show("简介过长");
							}else if("3".equals(state)){
								ToastUtils.show("该评课组名已存在，请换一个评课组名");
								sure.setClickable(true);
							}else if("4".equals(state)){
								// State 4 is handled only on create.
								ToastUtils.show("未认证用户只能创建一个评课组");
								sure.setClickable(true);
							}else{
								ToastUtils.show("创建失败");
								sure.setClickable(true);
							}
						} catch (Exception e) {
							sure.setClickable(true);
							e.printStackTrace();
							ToastUtils.show("创建失败");
						}
						
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						sure.setClickable(true);
						ToastUtils.show("创建失败");
					}
				});
			}
		}
	}

}
