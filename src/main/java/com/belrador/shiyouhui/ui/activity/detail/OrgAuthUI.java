/*
 * An activity that either shows an organization's existing certification record, or collects the
 * data for a first certification and passes it to a price screen. getLayoutId reads org_id,
 * waiting and the optional record from the intent, and initView, reached from initBarTint, then
 * picks a mode: with a record, fields are read-only and the commit button cancels a pending review
 * or opens member addition. Without a record, the user enters a phone number, an organization code
 * and a description and picks a card image, and check validates them before starting
 * OrgAuthPriceUI. getAgent fills agentNames and agentListInfo in matching order, and check maps
 * the spinner position back to an agent. onActivityResult decodes the picked image at reduced size
 * and returns result 1 once the price screen reports success.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.AgentListInfo;
import com.belrador.shiyouhui.bean.OrgAuthInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class OrgAuthUI extends BaseActivity implements View.OnClickListener{

	private ImageView org_card;
	private EditText orgno,phone,desc;
	private TextView orgname;
	private TextView commit;
	private LinearLayout pass_time,auth_num,auth_duration,auth_price,state;
	private TextView notice;
		private RadioGroup choose_auth_type;
		private RadioButton by_soke,by_league;
		private Spinner league_list;
		private RelativeLayout choose_auth_layout;
		
		/**
		 * Built in the same order as agentListInfo.orgAuthInfo1, so an index means the same agent
		 * in both; stays null until getAgent succeeds.
		 */
		private String[] agentNames;
		private AgentListInfo agentListInfo;

		/**
		 * Non-null selects view mode; null selects first certification.
		 */
		private OrgAuthInfo orgAuthInfo;
		private int org_id;
		/**
		 * True means the record is still under review; the commit label and the onClick branch
		 * both depend on it.
		 */
		private boolean waiting;
	@Override
	public int getLayoutId() {
		// Intent values are read here, before initBarTint calls initView, which needs all three;
		// -1 is used when no id is passed.
		org_id = getIntent().getIntExtra("id", -1);
		waiting =getIntent().getBooleanExtra("waiting", false);
		orgAuthInfo = (OrgAuthInfo) getIntent().getSerializableExtra("info"); 
		return R.layout.org_auth;
	}

	private RelativeLayout title_bar;
	@Override
	protected void initBarTint() {
		super.initBarTint();
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView)title_bar.getChildAt(0)).setText("机构认证");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}
	
	
	private void initView() {
		org_card = (ImageView) findViewById(R.id.org_card);
		phone = (EditText) findViewById(R.id.phone);
		orgno = (EditText) findViewById(R.id.orgno);
		desc = (EditText) findViewById(R.id.desc);
		orgname = (TextView) findViewById(R.id.orgname);
		orgname.setText(getIntent().getStringExtra("name"));
		
		
		commit = (TextView) findViewById(R.id.commit);
		pass_time = (LinearLayout) findViewById(R.id.pass_time);
		auth_num= (LinearLayout) findViewById(R.id.auth_num);
		auth_duration = (LinearLayout) findViewById(R.id.auth_duration);
		auth_price = (LinearLayout) findViewById(R.id.auth_price);
		state= (LinearLayout) findViewById(R.id.state);
		notice = (TextView) findViewById(R.id.notice);
		
		choose_auth_type = (RadioGroup) findViewById(R.id.choose_auth_type);
		by_soke = (RadioButton) findViewById(R.id.by_soke);
		by_league = (RadioButton) findViewById(R.id.by_league);
		// The league option is hidden; the spinner's visibility is switched only by the listener
		// set in first-certification mode.
		by_league.setVisibility(View.GONE);
		league_list = (Spinner) findViewById(R.id.league_list);
		choose_auth_layout = (RelativeLayout) findViewById(R.id.choose_auth_layout);
		
		if(orgAuthInfo!=null){//查看认证信息
			choose_auth_layout.setVisibility(View.GONE);
			phone.setFocusable(false);
			auth_num.setVisibility(View.VISIBLE);
			auth_duration.setVisibility(View.VISIBLE);
			auth_price.setVisibility(View.VISIBLE);
			((TextView)auth_num.getChildAt(1)).setText(orgAuthInfo.orgAuthInfoTwo.org_auth_numbers+"");//认证人数
			((TextView)auth_duration.getChildAt(1)).setText(Integer.valueOf(orgAuthInfo.orgAuthInfoTwo.auth_duration)+"月");
			((TextView)auth_price.getChildAt(1)).setText(orgAuthInfo.orgAuthInfoTwo.org_auth_money+"元");
			
			// A transparent background makes the read-only fields look like plain text.
			phone.setBackgroundColor(Color.parseColor("#00000000"));
			orgno.setBackgroundColor(Color.parseColor("#00000000"));
			orgno.setFocusable(false);
			desc.setFocusable(false);
			phone.setText(orgAuthInfo.orgAuthInfoTwo.phone_no);
			orgno.setText(orgAuthInfo.orgAuthInfoTwo.organization_code);
			desc.setText(orgAuthInfo.orgAuthInfoTwo.org_description);
			if(waiting){
				desc.setHint("");
				((TextView)state.getChildAt(1)).setTextColor(Color.parseColor("#eb4f38"));
				((TextView)state.getChildAt(1)).setText("审核中...");
			}else{
				((TextView)pass_time.getChildAt(1)).setText(orgAuthInfo.orgAuthInfoTwo.pass_time.replace("T", " "));
				((TextView)state.getChildAt(1)).setText("已通过");
				pass_time.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.card_notice).setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			
			// While waiting the button cancels the request; once passed it opens member addition.
			if(waiting){
				commit.setText("取消认证");
				commit.setOnClickListener(this);
			}else{
				commit.setText("补充人员");
				commit.setOnClickListener(this);
			}
			notice.setVisibility(View.GONE);
			
			// Image path is upload/commonUser/file_path/user_stag/orgAuth/card_picture, made
			// absolute by ApiHttpClient.
			String url ="upload/"+"commonUser" + "/"+orgAuthInfo.orgAuthInfoTwo.file_path+"/"+orgAuthInfo.orgAuthInfoTwo.user_stag+"/"+"orgAuth"+"/"+orgAuthInfo.orgAuthInfoTwo.card_picture;		
			ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(url), org_card,ImageLoaderOptionUtils.img_options);
		}else{//初次认证
			commit.setOnClickListener(this);
			commit.setText("下一步");
			org_card.setOnClickListener(this);
			choose_auth_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					switch (checkedId) {
					case R.id.by_soke:
						league_list.setVisibility(View.GONE);
						break;
					case R.id.by_league:
						league_list.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}			
				}
			});
		}
		// Runs in both modes; only the first-certification flow reads the result.
		getAgentList();
		
	}


	
	private void getAgentList() {
		SokeApi.loadData("getAgent", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try{
				if(Utils.isOK(responseBody)){
					agentListInfo= GsonUtils.fromJson(responseBody, AgentListInfo.class);
					// One name per agent, e.g. 3 agents give 3 names: agent_type 1 shows
					// real_name, any other type shows org_name.
					agentNames = new String[agentListInfo.orgAuthInfo1.size()];
					for (int i = 0; i < agentNames.length; i++) {
						if(agentListInfo.orgAuthInfo1.get(i).agent_type==1){
							agentNames[i] = agentListInfo.orgAuthInfo1.get(i).real_name;
						}else{
							agentNames[i] = agentListInfo.orgAuthInfo1.get(i).org_name;
						}
						
					}
					
					league_list.setAdapter(new ArrayAdapter<String>(OrgAuthUI.this, R.layout.textview_normal, agentNames));
					
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// Failure is ignored; check then reports that no franchisee is available.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				
			}
		});
		
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.commit:
			if(orgAuthInfo!=null){
				if(waiting){
					AlertDialog.Builder builder  = new AlertDialog.Builder(this) ;
					
					builder.setTitle("提示");
					builder.setMessage("确定取消认证吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The record's org_id and id are sent as query parameters.
							SokeApi.loadData("cancelOrgAuthByOrg.html?orgAuthInfo.org_id="
							+orgAuthInfo.orgAuthInfoTwo.org_id+"&orgAuthInfo.id="+orgAuthInfo.orgAuthInfoTwo.id
									, null, new AsyncHttpResponseHandler() {
								
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									try{
										if(Utils.isOK(responseBody)){
											// Result code 1 tells the caller the certification
											// changed.
											setResult(1);
											finish();
										}else{
											ToastUtils.show("取消认证失败");
										}
									}catch(Exception e){
										ToastUtils.show("取消认证失败");
										e.printStackTrace();
									}
									
								}
								
								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
									ToastUtils.show("取消认证失败");
									
								}
							});
							
						}
					});
					builder.show();
				}else{
					addMemberLimit();
				}
			}else{
			check();
			}
			break;
		case R.id.back:
			finish();
			break;
		// Opens the gallery; request code 2 is handled in onActivityResult.
		case R.id.org_card:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 2);
			//选择图片
			break;
		}
		
	}
	
	private void addMemberLimit() {
		Intent intent = new Intent(this,AuthedOrgAddMember.class);
		// Months become whole years by integer division: 24 gives 2, 18 gives 1, 6 gives 0.
		intent.putExtra("type", Integer.valueOf(orgAuthInfo.orgAuthInfoTwo.auth_duration)/12);
		intent.putExtra("authed_nums", orgAuthInfo.orgAuthInfoTwo.org_auth_numbers);
		intent.putExtra("org_id", orgAuthInfo.orgAuthInfoTwo.org_id);
		startActivity(intent);
		
	}


	/**
	 * Set only after an image is picked; while null, check refuses to continue.
	 */
	private String card_path;
	private void check() {
		// Checks run in order and only the first failure is shown.
		if(!(StringUtils.isPhone(phone.getText().toString()))){
			ToastUtils.show("手机号码不正确");
		}else if(TextUtils.isEmpty(orgno.getText())){
			ToastUtils.show("请填写组织机构代码");
		}else if(card_path==null){
			ToastUtils.show("您还没有选择证件");
		}else{
			
			Intent intent = new Intent(this,OrgAuthPriceUI.class);
			
			if(choose_auth_type.getCheckedRadioButtonId() == R.id.by_league){
				if(agentNames==null||agentNames.length==0){
					ToastUtils.show("当前没有可选的加盟商");
					return;
				}
				// The spinner position indexes the agent list directly because the names were
				// built in the same order.
				String user_stag = agentListInfo.orgAuthInfo1.get(league_list.getSelectedItemPosition()).user_stag;
				intent.putExtra("agent_goal", user_stag);
			}
			// The type and the 12-month duration are fixed; every value is passed as a string.
			intent.putExtra("orgAuthInfo.type", "2");
			intent.putExtra("orgAuthInfo.org_id", org_id+"");
			intent.putExtra("orgAuthInfo.auth_duration", "12");
			intent.putExtra("orgAuthInfo.phone_no", phone.getText().toString());
			intent.putExtra("orgAuthInfo.organization_code", orgno.getText().toString());
			intent.putExtra("orgAuthInfo.org_description", desc.getText().toString());
			intent.putExtra("pic", card_path);
			// Request code 5; a result of 1 closes this screen as well.
			startActivityForResult(intent, 5);
			
		}
		
		
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a gallery pick that returned data is handled.
		if(requestCode==2&&data!=null){
			Uri originalUri = data.getData();        //获得图片的uri 
	        String[] proj = {MediaStore.Images.Media.DATA};
	        //查询媒体库中图片的文件路径
	        Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
	        //获得图片路径所在列的索引值
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        //将光标移至开头 ，这个很重要，不小心很容易引起越界
	        cursor.moveToFirst();
	        //最后根据索引值获取图片路径
	        String path = cursor.getString(column_index);
	        
	        
	        // This path, not the scaled bitmap, is what gets sent as pic.
	        card_path = path;
	        
	        
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// A bounds-only decode reads the size without allocating pixels.
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path,opts);
			opts.inJustDecodeBounds = false;
			int w = opts.outWidth;
			int h = opts.outHeight;

			int ww = Utils.dip2px(this, 150.0f);
			int hh =Utils.dip2px(this, 150.0f);
			TLog.log("图片宽："+w+" 图片高："+h);
			TLog.log("  ww="+ww+"  hh="+hh);
			// Integer division: with 150dp at 300px, a 1200x900 image gives xr 4 and yr 3, so
			// ratio 4 and about 300x225 pixels; images smaller than the target give 0, which
			// becomes 1.
			int xr = w/ww;
			int yr = h/hh;
			int ratio = (xr>yr?xr:yr);
			if(ratio<=0)
				ratio=1;
			opts.inSampleSize = ratio;
			TLog.log("压缩比例："+ratio);
			// RGB_565 uses two bytes per pixel, halving memory compared with ARGB_8888.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			
			Bitmap bm=null;

			bm = BitmapFactory.decodeFile(path, opts);
	        
	        org_card.setImageBitmap(bm);
		}
		//认证提交成功后返回
		if(requestCode==5&&resultCode==1){
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


}
