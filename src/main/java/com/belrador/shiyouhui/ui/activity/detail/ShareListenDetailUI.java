/*
 * Shows one listening lesson, read from the launching intent's "itemInfo" extra, and drives the
 * chain of server calls that lets the user play it. For an on-demand lesson (type 1), setup starts
 * a resource lookup whose outcome lands in isOk, isrealOk and listenLessonInfo, and both buttons
 * wait on it. The main button runs a token check, then an optional payment confirmation or
 * payment-settings screen, then a play update and a record insert, and then opens VedioUI; live
 * lessons also fetch a stream name and billing interval first. Fields such as transactionNumber,
 * choose_pay_set, paySetListInfo and listenRecordInfo_id carry state between these asynchronous
 * callbacks. onActivityResult closes the loop by submitting a chosen payment or reporting the
 * watched time.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LessionTokenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.ListenPlayInfo;
import com.belrador.shiyouhui.bean.ListenRecorderInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handles its own clicks: onClick dispatches on the view ids btn1, btn2, bar_right_button and
 * back.
 */
public class ShareListenDetailUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	/**
	 * Each detail row is a LinearLayout whose child 0 is the label TextView and child 1 the value
	 * TextView, both filled by setTextInfo.
	 */
	private LinearLayout subject;
	private LinearLayout grade;
	private LinearLayout type;
	private LinearLayout builder;
	private LinearLayout title;
	private LinearLayout price;
	private LinearLayout count;
	private LinearLayout decr;
	
	private LinearLayout create_time;
	private LinearLayout resourceType;
	private LinearLayout controler;
	/**
	 * The lesson from the intent; nearly every method reads it, so the launching intent must carry
	 * "itemInfo".
	 */
	private ListenLessons info;
	
	/**
	 * isOk starts true and only the on-demand lookup in getInfo turns it false; isrealOk becomes
	 * true once that lookup ends, whether it succeeded or failed.
	 */
	private boolean isOk = true;
	private boolean isrealOk = false;
	
	/**
	 * Set by getInfo; the preview button reads its state and listenLessonInfo, which is non-null
	 * only after a successful lookup.
	 */
	private ListenPlayInfo listenPlayInfo;
	private ListenPlayInfo.ListenLessonInfo listenLessonInfo;
	/**
	 * Filled by the getUserToken reply, then replaced by the play-update reply in
	 * listenLessonNotLive; updateCount reads its listenLessonInfo for the video path.
	 */
	private LessionTokenInfo lessionTokenInfo;
	
	private Button listen;
	private Button preview;
	private long left;
	/**
	 * Filled by getPaySets; once choose_pay_set is true, its transactionNumber is the one sent to
	 * the player, the play update and listenEnd.
	 */
	private PaySetListInfo paySetListInfo;
	/**
	 * Record id returned by insertListenRecordInfo in updateCount; passed to the player as
	 * "recorder.id" and sent back by listenEnd.
	 */
	private int listenRecordInfo_id;
	/**
	 * Becomes true when getPaySets starts, and from then on listenLive(String) and listenEnd
	 * prefer paySetListInfo.transactionNumber over the transactionNumber field.
	 */
	private boolean choose_pay_set = false;
	/**
	 * Defaults to 1 and is replaced only when getLivePayInterval gets a numeric reply; it reaches
	 * the player as "intervalTime".
	 */
	private int intervalTime = 1;
	
	/**
	 * Stays null until a token reply supplies one; when non-null it is added to the on-demand play
	 * update and passed to the player.
	 */
	private String transactionNumber = null;
	@Override
	public int getLayoutId() {
		return R.layout.preparation_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// info has to be read before initView, which dereferences it at once.
		info = (ListenLessons) getIntent().getSerializableExtra("itemInfo");
		initView();
		
	}

	private void initView() {
		
		// Title bar children are addressed by position: child 0 is the title text, child 1 becomes
		// the share button, and child 2 is made visible and clickable; clicks reach onClick by
		// view id.
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView)title_bar.getChildAt(0)).setText("听课详情");
		
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		((TextView)title_bar.getChildAt(1)).setText("");
		title_bar.getChildAt(1).setBackgroundResource(R.drawable.icon_share);
		
		controler = findViewById(R.id.controler);
		grade = findViewById(R.id.grade);
		title = findViewById(R.id.title);
		builder = findViewById(R.id.builder);
		subject = findViewById(R.id.subject);
		type = findViewById(R.id.type);
		price = findViewById(R.id.master);
		create_time = findViewById(R.id.create_time);
		resourceType = findViewById(R.id.out_time);
		count = findViewById(R.id.no);
		
		// These dividers and the count and price rows are made visible because this screen always
		// shows the listener count and the price.
		findViewById(R.id.line8).setVisibility(View.VISIBLE);
		findViewById(R.id.line10).setVisibility(View.VISIBLE);
		count.setVisibility(View.VISIBLE);
		price.setVisibility(View.VISIBLE);
		
		// count is an int, so appending an empty string turns it into the value text.
		setTextInfo(count, "听课人次", info.count+"");
		decr = (LinearLayout) findViewById(R.id.dicr);
		decr.setVisibility(View.VISIBLE);
		((TextView)decr.getChildAt(1)).setMovementMethod(new ScrollingMovementMethod());
		
		// A price is shown only when the lesson is paid (is_free != 0) and has nonzero tokens:
		// is_free=1, tokens=5 shows "5元", while is_free=1, tokens=0 or is_free=0 shows the free
		// label.
		if(info.is_free != 0 && info.tokens != 0){
			setTextInfo(price, "价格", info.tokens + "元");
        } else {
        	setTextInfo(price, "价格", "免费");
        }
		
		// A null recommendation is shown as an empty value.
		if(info.recommend != null){
			setTextInfo(decr, "简介", info.recommend);
		}else {
			setTextInfo(decr, "简介","");
		}
		
		
		// listen and preview are the first and second children of controler, and onClick handles
		// them as btn1 and btn2; their listeners are attached before initControler runs.
		listen = (Button) controler.getChildAt(0);
		listen.setOnClickListener(this);
		preview = (Button) controler.getChildAt(1);
		preview.setOnClickListener(this);
		// Type 2 shows the scheduled live time; type 1 shows the publish time and resource type
		// and starts the resource lookup. Any other type fills neither row. Replacing 'T' with a
		// space turns an ISO-style "dateTtime" string into "date time".
		switch(info.type){
		case 2://直播
				setTextInfo(type, "类型", "直播");
				//直播时间
				String liveTime = info.time.replace("T", " ");
				setTextInfo(create_time, "直播时间", liveTime);
			break;
		case 1://点播
			setTextInfo(type, "类型", "点播");
			setTextInfo(create_time, "发布时间", info.create_time.replace("T", " "));
			setTextInfo(resourceType,"资源类型",info.resource_type);
			resourceType.setVisibility(View.VISIBLE);
			findViewById(R.id.line7).setVisibility(View.VISIBLE);
			
			//发起请求获取点播资源信息
			getInfo();
			break;
		}
		
		// TextUtils.isEmpty treats null as empty, so a missing publisher hides both the row and
		// its divider line2.
		if(TextUtils.isEmpty(info.display_name)){
			builder.setVisibility(View.GONE);
			findViewById(R.id.line2).setVisibility(View.GONE);
		}else {
			setTextInfo(builder, "发布人", info.display_name);
		}
		setTextInfo(grade, "年级", info.grade);
		setTextInfo(title, "标题", info.title);
		setTextInfo(subject, "学科", info.subject);
		
		// Runs last because it relies on listen and preview being assigned above.
		initControler();
	}

	/**
	 * Fetches on-demand resource details by lesson id. A parsed reply with listenLessonInfo keeps
	 * isOk true; a null result, a parse exception or an HTTP failure sets it false. The library
	 * calls onFinish after onSuccess or onFailure, so isrealOk turns true only once isOk holds its
	 * final value.
	 */
	private void getInfo() {
		RequestParams params = new RequestParams("id", info.id);
		SokeApi.loadData("selectListenLessonById.html",params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try{
					listenPlayInfo = GsonUtils.fromJson(arg2, ListenPlayInfo.class);
					if(null != listenPlayInfo && null != listenPlayInfo.listenLessonInfo){
						listenLessonInfo = listenPlayInfo.listenLessonInfo;
					}else{
						isOk = false;
					}
				}catch(Exception e){
					isOk = false;
				}
			}
			
			@Override
			public void onFinish() {
				isrealOk = true;
				super.onFinish();
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				isOk = false;
			}});
		
	}

	/**
	 * Sets the labels and visibility of the two buttons. Type 1 shows both. Other types depend on
	 * listen_state: 0 (not started) and 1 (live) show the main button only when the intent extra
	 * "able" is true, and any other state shows both buttons, with the second one turned into the
	 * record button.
	 */
	private void initControler() {
		if(info.type == 1){// 点播
			listen.setVisibility(View.VISIBLE);
			listen.setText("听课");
			
			preview.setVisibility(View.VISIBLE);
			preview.setText("预览");
			
		}else if (info.listen_state == 0) {// 未开始
			if (getIntent().getBooleanExtra("able", false)) {
				
				listen.setVisibility(View.VISIBLE);
				listen.setText("直播还未开始");
				// setClickable(false) works here because setOnClickListener already ran in
				// initView; calling setOnClickListener again would make the button clickable
				// again.
				listen.setClickable(false);
			} else {
				listen.setVisibility(View.GONE);
			}
		} else if (info.listen_state == 1) {// 直播中
			if (getIntent().getBooleanExtra("able", false)) {
			
				listen.setVisibility(View.VISIBLE);
				listen.setText("看直播");
				// Attaching the listener again also makes the button clickable.
				listen.setOnClickListener(this);
			} else {
				listen.setVisibility(View.GONE);
			}
		
		} else {// 直播结束
			listen.setVisibility(View.VISIBLE);
			listen.setText("直播已结束");
			listen.setClickable(false);
			
			preview.setVisibility(View.VISIBLE);
			// btn2 in onClick compares against this exact label to open the record list instead of
			// a preview, so both places must change together.
			preview.setText("直播记录");
		}
	}

	/**
	 * The row must hold TextViews at children 0 and 1, or the casts throw ClassCastException.
	 */
	private void setTextInfo(LinearLayout l, String name, String value) {
		((TextView) l.getChildAt(0)).setText(name);
		((TextView) l.getChildAt(1)).setText(value);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			// Lessons that are not type 1 go to the live token flow in getListenLiveOk.
			if(info.type == 1){//点播
				// Both wait for the resource check. is_free != 0 means paid: paid on-demand lessons
				// ask the server for the user's token state, free ones play at once.
				if(!isOk){
					ToastUtils.show("资源数据异常");
					return;
				}
				if(!isrealOk){
					ToastUtils.show("正在检测资源，请稍后再试");
					return;
				}
				if (info.is_free != 0) {// 是否免费
					RequestParams params = new RequestParams("id", info.id);
					// Token states: "1" or "2" plays at once; "3" needs payment, confirmed
					// directly when the lesson costs 0 tokens and through the payment-settings
					// screen otherwise; any other state shows the not-found toast.
					SokeApi.loadData("getUserToken.html", params,new AsyncHttpResponseHandler(){

						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {
								lessionTokenInfo = GsonUtils.fromJson(arg2, LessionTokenInfo.class);
								if("1".equals(lessionTokenInfo.state)||"2".equals(lessionTokenInfo.state)){
									listenLessonNotLive();
								}else if("3".equals(lessionTokenInfo.state)){
									
									if(info.tokens==0){
										//直接提交transactionNumber
										transactionNumber = lessionTokenInfo.transactionNumber;
										String paymentKey = lessionTokenInfo.paymentKey;
										RequestParams params = new RequestParams();
										params.put("transactionNumber", transactionNumber);
										params.put("paymentKey", paymentKey);
										SokeApi.loadData("receivePaymentInfo",params,new AsyncHttpResponseHandler(){
											@Override
											public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
												try {
													// Playback goes ahead only when Utils.isOK accepts
													// the confirmation reply.
													if(Utils.isOK(arg2)){
														listenLessonNotLive();
													}else{
													    ToastUtils.show("服务器繁忙");
													}
												} catch (Exception e) {
													ToastUtils.show("服务器繁忙");
													e.printStackTrace();
												}
											}
											
											@Override
											public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
												ToastUtils.show("网络异常");
											}
										});
									}else{
										//获取支付设置
										getPaySets();
									}
								}else{
								    ToastUtils.show("听课不存在");
								}
							} catch (Exception e1) {
							    // A parse failure, or a null lessionTokenInfo that makes the state
							    // check throw, ends here.
							    ToastUtils.show("获取资费信息失败");
							}
						}
						
						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						    ToastUtils.show("获取资费信息失败");
						}});
				}else{
					listenLessonNotLive();
				}
			}else{
				getListenLiveOk();
			}
			break;
			
		case R.id.btn2:
			
			// The button's label acts as its mode: with the record label it opens the record list
			// for this lesson id, and otherwise it plays a preview.
			if("直播记录".equals(preview.getText().toString())){
				Intent intent = new Intent(ShareListenDetailUI.this, LiveListenRecorderInfo.class);
			    intent.putExtra("id", info.id);
				startActivity(intent);
			}else{
				// Both checks are needed because listenPlayInfo and listenLessonInfo, read below,
				// are set only by a successful lookup.
				if(!isrealOk){
					ToastUtils.show("正在检测资源，请稍后再试");
					return;
				}
				
				if(!isOk){
					ToastUtils.show("资源数据异常");
					return;
				}
				
				// State "1" plays the preview. The path prefers flvpre_store_path and falls back
				// to store_path_pre, is made absolute, and has its backslashes turned to forward
				// slashes, so "a\\b.flv" becomes ".../a/b.flv". Request code 1 sends the player's
				// result to the else branch of onActivityResult.
				if("1".equals(listenPlayInfo.state)){
					Intent intent = new Intent(ShareListenDetailUI.this,VedioUI.class);
					intent.putExtra("vediopath", ApiHttpClient
							.getAbsoluteApiUrl(listenLessonInfo.flvpre_store_path == null ? listenLessonInfo.store_path_pre : listenLessonInfo.flvpre_store_path).replace("\\", "/"));
					intent.putExtra("resourceID", listenLessonInfo.resource_id);
					intent.putExtra("id", info.id);
					intent.putExtra("preview",true);
					intent.putExtra("noCommends",true);
					startActivityForResult(intent,1);
				}else if("0".equals(listenPlayInfo.state)){
				    ToastUtils.show("服务器忙");
				}else {
				    ToastUtils.show("文件不存在");
				}
			}
			break;

		// On-demand lessons are shared with their title and recommendation; other types get a
		// notice built from display_name.
		case R.id.bar_right_button:
			if (info.type == 1){
				AppCenterUI.afterCreate(info.title, info.recommend, this, info.id,3);
			}else{
				AppCenterUI.afterCreate(info.display_name + "发布了一个直播预告", "点击查看详情", this, info.id,3);
			}
			break;
		case R.id.back:
			finish();
			break;
		}
		
	}

	/**
	 * Live token check: states "1", "5" and "6" all return a transaction number and key, which are
	 * confirmed through receivePaymentInfo before listenLive() runs. States "2", "3" and "4" map
	 * to their own toasts. JSONObject.getString throws when a key is missing, which lands in the
	 * catch with the data-error toast.
	 */
	private void getListenLiveOk() {
		
		    RequestParams params = new RequestParams("id", info.id);
		    SokeApi.loadData("getUserTokenToNew",params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					JSONObject jObject = new JSONObject(new String(bytes));
					String state = jObject.getString("state");
					if(("1".equals(state))||("6".equals(state))||("5".equals(state))){
						transactionNumber = jObject.getString("transactionNumber");
						String paymentKey = jObject.getString("paymentKey");
						RequestParams params = new RequestParams();
						params.put("transactionNumber",transactionNumber);
						params.put("paymentKey",paymentKey);
						SokeApi.loadData("receivePaymentInfo",params,new AsyncHttpResponseHandler(){
							@Override
							public void onSuccess(int arg0, Header[] arg1,byte[] arg2) {
								try {
									if(Utils.isOK(arg2)){
										listenLive();
									}else{
									    ToastUtils.show("服务器繁忙");
									}
								} catch (Exception e) {
								    ToastUtils.show("服务器繁忙");
									e.printStackTrace();
								}
							}
							
							@Override
							public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
							    ToastUtils.show("网络异常");
							}
						});
						
					}else if("2".equals(state)){
					   ToastUtils.show("赞助商余额不足");
					}else if("3".equals(state)){
						ToastUtils.show("您的账户余额不足");
					}else if ("4".equals(state)) {
						 ToastUtils.show("资源不存在");
					}else {
						 ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					 ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
				 ToastUtils.show("网络异常");
			}
		});
	}
	
	//获取支付设置信息
	private void getPaySets() {
		choose_pay_set = true;
		SokeApi.loadData("selectPersonalPaymentSorting",null,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					if(Utils.isOK(bytes)){
						paySetListInfo = GsonUtils.fromJson(bytes,PaySetListInfo.class);
						Intent intent = new Intent(ShareListenDetailUI.this,PaySetChoicesUI.class);
						intent.putExtra("info", paySetListInfo);
						if(info.type == 1){//点播
							intent.putExtra("type", "观看点播");
							intent.putExtra("flag", "PLAY");
						}else{
							intent.putExtra("type", "观看直播");
							intent.putExtra("flag", "LIVE");
						}
						intent.putExtra("isfree",info.is_free==0);
						intent.putExtra("title", info.title==null?"":info.title);
						if(info.is_free==0){
							intent.putExtra("price", 0);
						}else{
							intent.putExtra("price",Utils.get2Number(lessionTokenInfo.listenLessonInfo.tokens.doubleValue()));
						}
						startActivityForResult(intent, 6);
					}else {
					   ToastUtils.show("获取支付设置信息失败");
					}
				} catch (Exception e) {
					ToastUtils.show("获取支付设置信息失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			    ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Play update without a transaction number. setResult(1) runs before parsing, so the caller
	 * gets 1 even when the reply is malformed. State "1" continues to updateCount(1) for on-demand
	 * lessons and to updateCount(2) for live ones; "6" means the user's profile is incomplete.
	 */
	private void listenLive() {
		SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html", new RequestParams("id",info.id), new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					setResult(1);
					JSONObject jObject = new JSONObject(new String(bytes));
					String state = jObject.getString("state");
					if("1".equals(state)){
						if(info.type==1){//点播
							updateCount(1);
						}else{
							startListenLive();
						}
					}else if("6".equals(state)){
						ToastUtils.show("您未完善信息，无法观看");
					}else{
					    ToastUtils.show("网络异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据错误");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				ToastUtils.show("网络异常");
			}});
	}
	
	/**
	 * On-demand play update that carries transactionNumber when one was issued. "state" is read
	 * before Utils.isOK, so a reply without it goes to the catch. On success the reply replaces
	 * lessionTokenInfo, and updateCount(3) then takes the video path from it.
	 */
	private void listenLessonNotLive(){
		RequestParams params = new RequestParams("id",info.id);
		if(transactionNumber!=null)
		    params.put("transactionNumber",transactionNumber);
		SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					setResult(1);
					JSONObject jObject = new JSONObject(new String(bytes));
					String state = jObject.getString("state");
					if(Utils.isOK(bytes)){
						lessionTokenInfo = GsonUtils.fromJson(bytes,LessionTokenInfo.class);
						updateCount(3);
					}else{
						if("6".equals(state)){
							ToastUtils.show("您未完善信息，无法观看");
						}else {
							ToastUtils.show("资源不存在");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据错误");
				}
			}
			
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Inserts a listen record and stores its id. getInt throws when listenRecordId is missing,
	 * which ends in the server-error toast. For type 2, states "2" and "3" stop with balance
	 * toasts. With state "1", flags 1 and 3 open the same player intent and flag 2 fetches the
	 * live stream.
	 */
	private void updateCount(final int flag) {
		SokeApi.loadData("insertListenRecordInfo.html", new RequestParams("id", info.id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {

					JSONObject jsonObject= new JSONObject(new String(bytes));
					String state = jsonObject.getString("state");
				    listenRecordInfo_id = jsonObject.getInt("listenRecordId");
					if (info.type == 2) {
						if ("2".equals(state)) {
							ToastUtils.show("本次直播赞助商余额不足，无法观看");
							return;
						}else if ("3".equals(state)){
							ToastUtils.show("您的账户余额不足，无法观看");
							return;
						}
					}
					if ("1".equals(state)) {
						switch (flag) {
						case 1:
							Intent intent1 = new Intent(ShareListenDetailUI.this, VedioUI.class);
							intent1.putExtra("recorder.id", listenRecordInfo_id);
							// Needs listenLessonInfo from a successful getInfo lookup and
							// lessionTokenInfo.listenLessonInfo from a token or play reply; the
							// path prefers flv_store_path over store_path.
							intent1.putExtra("resourceID", listenLessonInfo.resource_id);
							intent1.putExtra("id", info.id);
							intent1.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(lessionTokenInfo.listenLessonInfo.flv_store_path==null?lessionTokenInfo.listenLessonInfo.store_path:lessionTokenInfo.listenLessonInfo.flv_store_path));
							startActivityForResult(intent1, 1);
							break;
						case 2:
							getPlayStreamPath(info.id);
							break;
						case 3:
							Intent intent2 = new Intent(ShareListenDetailUI.this, VedioUI.class);
							intent2.putExtra("recorder.id", listenRecordInfo_id);
							intent2.putExtra("resourceID", listenLessonInfo.resource_id);
							intent2.putExtra("id", info.id);
							intent2.putExtra("vediopath", ApiHttpClient.getAbsoluteApiUrl(lessionTokenInfo.listenLessonInfo.flv_store_path==null?lessionTokenInfo.listenLessonInfo.store_path:lessionTokenInfo.listenLessonInfo.flv_store_path));
							startActivityForResult(intent2, 1);
							break;
						}
					}else{
					    ToastUtils.show("服务器异常");
					}
				} catch (Exception e) {
					ToastUtils.show("服务器异常");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	
	//得到直播流地址
	protected void getPlayStreamPath(final int listen_id) {
		SokeApi.loadData("liveConfig/getPlayStream", new RequestParams("liveId",listen_id), new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try{
					String stream_path = new String(arg2).replace("\\","").replace("\"", "");
					if(stream_path==null || "".equals(stream_path) || "Error!".equals(stream_path)){
					    ToastUtils.show("服务器繁忙，请稍后再试");
						return;
					}
					getLivePayInterval(stream_path);
				}catch(Exception e){
					 ToastUtils.show("服务器繁忙，请稍后再试");
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
				finish();
			}
			
			
		});
	}
	
	
	
	/**
	 * Reaches listenLive(stream_path) on every outcome. intervalTime changes only when the body is
	 * not "Error!" and parses as an integer once quotes are removed, so a quoted 5 gives 5. A
	 * non-numeric body throws in Integer.valueOf before assignment and keeps the previous value.
	 */
	protected void getLivePayInterval(final String stream_path) {
		SokeApi.loadData("liveConfig/getLivePayInterval",null,new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int arg0, Header[] arg1,
					byte[] arg2) {
				try {
					String result = new String(arg2);
					if(!"Error!".equals(result))
						intervalTime = Integer.valueOf(result.replace("\"", ""));
					listenLive(stream_path);
				} catch (Exception e) {
					listenLive(stream_path);
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int arg0, Header[] arg1,
					byte[] arg2, Throwable arg3) {
				listenLive(stream_path);
			}
			
			
		});
		
	}

	/**
	 * Opens the player in live mode. The transaction number comes from the pay-set list when
	 * choose_pay_set is true, else from the field when non-null, else no extra is added. "fromIOS"
	 * is true only when listen_equipment is 1.
	 */
	protected void listenLive(String stream_path) {
		Intent intent = new Intent(ShareListenDetailUI.this,VedioUI.class);
		intent.putExtra("isLive",true);
		intent.putExtra("intervalTime",intervalTime);
		TLog.log("info="+info);
		intent.putExtra("id",info.id);
		
		if(choose_pay_set){
			intent.putExtra("transactionNumber",paySetListInfo.transactionNumber);
		}else if(transactionNumber!=null){
			intent.putExtra("transactionNumber",transactionNumber);
		}
		intent.putExtra("recorder.id", listenRecordInfo_id);
		intent.putExtra("fromIOS", info.listen_equipment==1);
		TLog.log("info.listen_eqiupment=" + info.listen_equipment);
		intent.putExtra("streamName",stream_path);
		TLog.log("info.create_user_stag + info.id="+info.create_user_stag + info.id);
		startActivityForResult(intent,1);
	}
	/**
	 * Live playback goes through updateCount with flag 2, which leads to getPlayStreamPath.
	 */
	private void startListenLive() {
		updateCount(2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 6 with result 4 means a payment setting was confirmed: the play update is sent
		// with userTicketsId 0 and the pay-set transaction number, then continues as listenLive()
		// does. Every other combination, including request 6 with another result, falls to the
		// else branch.
		if(requestCode == 6 && resultCode == 4){
			int ticket_id = 0;
			RequestParams params = new RequestParams();
			params.put("id", info.id);
			params.put("userTicketsId",ticket_id);
			params.put("transactionNumber", paySetListInfo.transactionNumber);
			SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html",params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i,Header[] headers, byte[] bytes) {
					try {
						setResult(1);
						JSONObject jObject = new JSONObject(
								new String(bytes));
						String state = jObject.getString("state");
						if(Utils.isOK(bytes)){
							if(info.type==1){//点播
								updateCount(1);
							}else{
								startListenLive();
							}
						}else{
							if("6".equals(state)){
								ToastUtils.show("您未完善信息，无法观看");
							}else {
								ToastUtils.show("资源不存在");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据错误");
					}
				}
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
					ToastUtils.show("网络异常");
				}});
		}else{
			// Results 4 and 5 report the watched time from any request, the player's included:
			// result 4 passes 2 and result 5 passes -1 to listenEnd. "left" defaults to 0 when
			// there is no data.
			if (resultCode == 4) {
				long left = 0L;
				if(data != null)
					left = data.getLongExtra("left", 0);
				TLog.log("left="+left);
				listenEnd(2, left);
			} 
			if (resultCode == 5) {
				long left = 0L;
				if(data != null)
					left = data.getLongExtra("left", 0);
				TLog.log("left="+left);
				listenEnd(-1, left);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * left is in milliseconds and is cut to whole seconds by integer division, so 90500 becomes
	 * 90. The transaction number follows the same order as listenLive(String) and may be null. A
	 * success on a lesson that is not type 1 shows the watch-time dialog, and failures are
	 * ignored.
	 */
	private void listenEnd(final int i,long left) {
		RequestParams params = new RequestParams();
        params.put("id", info.id);
        params.put("updat_record_type",2);
        params.put("listenRecordInfo.time",left/1000);
        params.put("listenRecordInfo.id",listenRecordInfo_id);
        String num = null;
        if(choose_pay_set){
        	num = paySetListInfo.transactionNumber;
        }else if(transactionNumber!=null){
        	num= transactionNumber;
        }
        params.put("transactionNumber",num);
		SokeApi.loadData("trafficRealTimeBillingBenefitSharing",params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1,byte[] arg2) {
				//点播退出时不调用
				if(info.type!=1){
					getListenRecorderInfo(i);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1,byte[] arg2, Throwable arg3) { 
				
			}
		});
	}
	
    
	/**
	 * Inside onSuccess the local info shadows the lesson field, so there it means the
	 * ListenRecorderInfo reply. Seconds are split into parts, and hours and minutes appear only
	 * when nonzero: 3725 gives 1 hour, 2 minutes and 5 seconds, while 45 gives only seconds.
	 */
	private void getListenRecorderInfo(final int i) {
		SokeApi.loadData("selectListenTime", new RequestParams("listen_lesson_id",info.id), new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int arg0, Header[] arg1,
					byte[] arg2) {
				try{
					if(Utils.isOK(arg2)){
						ListenRecorderInfo info = GsonUtils.fromJson(arg2, ListenRecorderInfo.class);
				        int time = info.listenRecordInfoTo.time;
						StringBuffer sb = new StringBuffer();
						sb.append("本次观看时长：");
						int hours = time/3600;
				        int mins = (time%3600)/60;
				        int seconds = time%60;
				        if(hours > 0){
				        	sb.append(hours+"时");
				        }
				        if(mins > 0){
				        	sb.append(mins+"分");
				        }
				        sb.append(seconds+ "秒");
				        AlertDialog.Builder builder = new AlertDialog.Builder(ShareListenDetailUI.this);
				        builder.setTitle("听课信息");
				        builder.setMessage(sb.toString());
				        builder.setNegativeButton("确定",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,int arg1) {
										// With i = 2 (result 4) the dialog's button sets result 2
										// and closes the screen; with i = -1 (result 5) only the
										// dialog closes.
										if(i>0){
											setResult(i);
											finish();
										}
									}
								});
				        builder.show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1,
					byte[] arg2, Throwable arg3) {
				
			}
			
		});
	}

}
