/*
 * Shows a paged, pull-to-refresh list of live lessons and, when one is tapped, runs a chain of
 * server calls before opening the player: a token/payment check, a play check, a listen record
 * insert, a stream path lookup and a pay interval lookup, then VedioUI. Each step's async success
 * handler starts the next step, and any failure ends the chain with a toast. Fields such as
 * lis_info, transactionNumber, listenRecordInfo_id, choose_pay_set and paySetListInfo are written
 * by earlier steps and read by later ones. When the player returns, onActivityResult reports the
 * watched time for billing, then fetches the recorded duration and shows it in a dialog.
 */
package com.belrador.shiyouhui.ui.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.LessionTokenInfo;
import com.belrador.shiyouhui.bean.ListenInfo;
import com.belrador.shiyouhui.bean.ListenLessons;
import com.belrador.shiyouhui.bean.ListenRecorderInfo;
import com.belrador.shiyouhui.bean.PaySetListInfo;
import com.belrador.shiyouhui.ui.activity.VedioUI;
import com.belrador.shiyouhui.ui.activity.detail.PaySetChoicesUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppCenterLiveOthers extends BasePagerFragment {

	/**
	 * Created on the first non-empty page and reused afterwards; it wraps the same list instance,
	 * so appending to list and notifying is enough to show new rows.
	 */
	private MyAdapter adapter;
	/**
	 * Rows backing the adapter: cleared on a fresh load and appended to on load-more.
	 */
	private List<ListenLessons> list=new ArrayList<ListenLessons>();
	/**
	 * Last parsed page response; its nums total is compared with list.size() to decide whether
	 * another page exists.
	 */
	private ListenInfo info;
	private RelativeLayout title_bar;
	/**
	 * Set from the insertListenRecordInfo response, passed to the player as "recorder.id", and
	 * sent back in listenEnd.
	 */
	private int listenRecordInfo_id;
	private PaySetListInfo paySetListInfo;
	/**
	 * When true, listenLive and listenEnd take the transaction number from paySetListInfo instead
	 * of the transactionNumber field; getPaySets sets it to true.
	 */
	private boolean choose_pay_set;
	/**
	 * Lesson most recently tapped; read again after the player or the payment screen returns, when
	 * no lesson argument is available.
	 */
	private ListenLessons lis_info;
	/**
	 * Taken from the getUserTokenToNew response and sent on to the player and to billing.
	 */
	private String transactionNumber;
	private LessionTokenInfo lessionTokenInfo;
	/**
	 * Pay interval handed to the player; it keeps its last server value across plays, or 1 if none
	 * was ever parsed.
	 */
	private int intervalTime=1;
	@Override
	protected String getUrl() {
		return "selectListenLessonList.html";
	}
	@Override
	protected View initView() {
		// The error, success and loading containers are the three load-state views; the list and
		// the no-data view both live inside success.
		rootView = View.inflate(getActivity(), R.layout.appcenter_live_list, null);
		// 得到监听listview需要的view
		error = (FrameLayout) rootView.findViewById(R.id.error);
		success = (LinearLayout) rootView.findViewById(R.id.success);
		loading = (FrameLayout) rootView.findViewById(R.id.loading);
		listView = (PullToRefreshListView) success.findViewById(R.id.listview);

		// 设置刷新模式
		listView.setMode(Mode.BOTH);
		// The (true, false) proxy targets only the header labels; the (false, true) proxy below
		// targets only the footer.
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);//设置头部
		startLabels.setRefreshingLabel("正在刷新...");
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setReleaseLabel("放开以刷新...");
		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);//设置底部
		endLabels.setPullLabel("上拉加载更多...");
		endLabels.setReleaseLabel("放开以加载...");
		endLabels.setRefreshingLabel("正在加载...");

		setRefreshAndLoading();

		// Added inside success and toggled against listView by showListView, so only one of the
		// two is visible at a time.
		noDataView = View.inflate(getActivity(), R.layout.nodataview, null);
		click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);
		click2refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
		success.addView(noDataView);

		return rootView;
	}
	@Override
	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				TLog.log("onPullDownToRefresh");
				reLoad();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Set before the check so that closeRefresh takes its delayed path and
				// showListView appends instead of clearing.
				isLoadMore=true;
				TLog.log("onPullUpToRefresh");
				// Example: with nums 23 and 20 rows loaded, page 3 is requested; once 23 rows are
				// loaded, the footer shows "no more" and no request is made.
				if(info.nums==list.size()){
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel("已经没有了...");
					closeRefresh();
				}else{
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载...");
					// currentPage is read by getParams when initData builds the request.
					currentPage++;
					initData();
				}
			}
		});
	}
	@Override
	public void reLoad() {
		// Going back to page 1 with isLoadMore left false makes showListView replace the list
		// rather than append to it.
		currentPage=1;
		initData();
	}
	@Override
	protected void showListView() {
		TLog.log("isLoadMore="+isLoadMore);
		try {
			// On a parse failure the old rows stay and only the refresh indicator is closed.
			info=GsonUtils.fromJson(result, ListenInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据错误");
			closeRefresh();
			return;
		}
		if(!isLoadMore){
			list.clear();
		}
		// A total of 0 swaps the list for the no-data view, whose click2refresh reloads page 1.
		if(info.nums==0){//无数据
			closeRefresh();
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何直播");
		}else{//有数据
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(info.listenLessons);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
				closeRefresh();
				if(isLoadMore){
					isLoadMore=false;
				}
			}else{
				// The item listener is attached only here, once, together with the adapter.
				adapter=new MyAdapter(list,getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TLog.log("position="+position);
						if(position<=list.size()){
							// Positions are shifted by one because of the list header row:
							// position 1 maps to list index 0.
							ListenLessons info=list.get(position-1);
							// Kept in a field because onActivityResult and listenEnd need the
							// lesson after the player closes.
							lis_info = info;
							//听课逻辑实现
							getListenLiveOk(info);
						}
					}
				});
				closeRefresh();
			}
		}
	}

	/**
	 * States 1, 5 and 6 continue: the transaction number and payment key are sent to
	 * receivePaymentInfo, and only a body accepted by Utils.isOK moves on to listenLive. States 2
	 * and 3 report a sponsor or user balance shortfall; any other state, or a body that is not
	 * JSON or lacks "state", shows a data error.
	 */
	private void getListenLiveOk(final ListenLessons info) {
		RequestParams params = new RequestParams("id", info.id);
		SokeApi.loadData("getUserTokenToNew", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					JSONObject jObject = new JSONObject(new String(bytes));
					String state = jObject.getString("state");
					if (("1".equals(state) || "6".equals(state) || "5".equals(state))) {
						transactionNumber = jObject.getString("transactionNumber");
						String paymentKey = jObject.getString("paymentKey");
						RequestParams params = new RequestParams();
						params.put("transactionNumber", transactionNumber);
						params.put("paymentKey", paymentKey);
						SokeApi.loadData("receivePaymentInfo", params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									if (Utils.isOK(arg2)) {
										listenLive(info);
									} else {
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
					} else if ("2".equals(state)) {
						ToastUtils.show("赞助商余额不足");
					} else if ("3".equals(state)) {
						ToastUtils.show("您的账户余额不足");
					} else {
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}
	@Override
	protected void closeRefresh() {
		// On load-more the footer is closed after 500 ms, and isLoadMore is cleared first so the
		// next response is treated as a fresh load unless another pull-up sets it again.
		if(isLoadMore){
			isLoadMore=false;
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);
		}else{
			listView.onRefreshComplete();
		}
	}
	/**
	 * Binds one lesson per row, reusing inflated rows through the Holder kept in the view's tag.
	 */
	class MyAdapter extends ListViewBaseAdapter<ListenLessons>{
		public MyAdapter(List<ListenLessons> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			if(convertView==null){
				convertView=View.inflate(mContext, R.layout.appcenter_live_item, null);
				// The parent of the org view is hidden once at inflation; recycled rows keep it
				// hidden because convertView is reused as is.
				View view = convertView.findViewById(R.id.org);
				// 将父布局隐藏
				((View) view.getParent()).setVisibility(View.GONE);
				holder=new Holder();
				holder.head=(ImageView) convertView.findViewById(R.id.head);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.tag=(TextView) convertView.findViewById(R.id.tag);
				holder.name=(TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			ListenLessons info = list.get(position);
			//加载头像
			ImageLoader.getInstance().displayImage(Utils.getHeaderUri(info.file_path, info.create_user_stag, info.personPic), holder.head);

			if ("b".equals(info.states) || "a".equals(info.states) || "f".equals(info.states)) {
				// The two leading spaces are placeholders that the badge image covers. The span is
				// exclusive at both ends and covers characters 0 to 2.
				SpannableStringBuilder stringBuilder = new SpannableStringBuilder("  ");
				// A null display_name becomes an empty string, so the badge still shows with no
				// name after it.
				stringBuilder.append(info.display_name == null ? "" : info.display_name);
				ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.authed_personal);
				stringBuilder.setSpan(imageSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.name.setText(stringBuilder);
			} else {
				holder.name.setText(info.display_name == null ? "" : info.display_name);
			} 
			//加载标题
			holder.title.setText(info.title);
			//加载直播中状态
			if(info.live_operation_state==1){
				holder.tag.setVisibility(View.VISIBLE);
			}else{
				holder.tag.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		class Holder{
			ImageView head;
			TextView title;
			TextView tag;
			TextView name;
		}

	}
	/**
	 * Asks the server whether this lesson may be played: state 1 goes on to startListenLive, 6
	 * means the user's profile is incomplete, and any other state shows a network message.
	 */
	private void listenLive(final ListenLessons info) {
		RequestParams params=new RequestParams("id", info.id);
		// 听直播
		SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject object=new JSONObject(new String(arg2));
					String state = object.getString("state");
					if ("1".equals(state)) {
						startListenLive(info);
					}else if("6".equals(state)){//没完善信息
						ToastUtils.show("您未完善信息，无法观看");
					}else{// 网络不给力
						ToastUtils.show("网络异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据错误");
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}

		});
	}

	protected void startListenLive(final ListenLessons info) {
		// 设置学习时间(听课前插入学习时间)
		RequestParams params=new RequestParams("id", info.id);
		SokeApi.loadData("insertListenRecordInfo.html", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {

					JSONObject object=new JSONObject(new String(arg2));
					String state = object.getString("state");
					// listenRecordId is read before state is checked, so a response without it
					// lands in the catch and shows a server error, even for states 2 or 3.
					listenRecordInfo_id = object.getInt("listenRecordId");
					// Only type 2 lessons get the specific balance messages; for other types,
					// states 2 and 3 fall through to the generic server error below.
					if(info.type==2){
						if ("2".equals(state)) {
							ToastUtils.show("本次直播赞助商余额不足，无法观看");
							return;
						}else if("3".equals(state)){
							ToastUtils.show("您的账户余额不足，无法观看");
							return;
						}
					}
					if("1".equals(state)){
						getPlayStreamPath(info);
					}else{
						ToastUtils.show("服务器异常");
					}

				} catch (Exception e) {
					ToastUtils.show("服务器异常");
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtils.show("网络异常");
			}

		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//从付款界面返回
		if (requestCode == 6 && resultCode == 4) {
			int ticket_id = 0;
			RequestParams params = new RequestParams();
			params.put("id", lis_info.id);
			params.put("userTicketsId", ticket_id);
			params.put("transactionNumber", paySetListInfo.transactionNumber);
			SokeApi.loadData("updateUserTokenAndTicketWhenPlay.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						JSONObject object = new JSONObject(new String(arg2));
						String state = object.getString("state");
						if (Utils.isOK(arg2)) {
							startListenLive(lis_info);
						} else if ("6".equals(state)) {
							ToastUtils.show("您未完善信息，无法观看");
						} else {
							ToastUtils.show("资源不存在");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("数据错误");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
		} else {//结束听课信息汇总
			// Every other request/result pair comes here, including the player started with
			// request 1: result 4 ends with type 2 and result 5 with -1, and "left" defaults to 0
			// when no intent is returned.
			if (resultCode == 4) {
				long left=0;
				if(data!=null){
					left = data.getLongExtra("left", 0);
				}
				listenEnd(2,left);
			}
			if (resultCode == 5) {
				long left=0;
				if(data!=null){
					left = data.getLongExtra("left", 0);
				}
				listenEnd(-1,left);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The watched time is sent in whole seconds: left 125400 ms becomes 125. The transaction
	 * number sent is the pay-set one when choose_pay_set is true, otherwise the token one, or null
	 * when neither is set. A failure is ignored and no dialog follows.
	 */
	private void listenEnd(final int i,long left) {
		TLog.log("left="+left);
		RequestParams params = new RequestParams();
		params.put("id", lis_info.id);
		params.put("updat_record_type", 2);
		params.put("listenRecordInfo.time", left/1000);
		params.put("listenRecordInfo.id", listenRecordInfo_id);
		String num=null;
		if(choose_pay_set){
			num = paySetListInfo.transactionNumber;
		}else{
			if(transactionNumber!=null){
				num=transactionNumber;
			}
		}
		params.put("transactionNumber", num);
		SokeApi.loadData("trafficRealTimeBillingBenefitSharing", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				getListenRecorderInfo(i);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}

	private void getListenRecorderInfo(int i) {
		// 获取本次听课时长
		RequestParams params = new RequestParams("listen_lesson_id", lis_info.id);
		SokeApi.loadData("selectListenTime", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						ListenRecorderInfo info = GsonUtils.fromJson(arg2, ListenRecorderInfo.class);

						// Example: 3725 s gives 1时2分5秒 and 65 s gives 1分5秒; hours and minutes are
						// omitted when they are zero, but seconds always appear.
						int time = info.listenRecordInfoTo.time;
						StringBuffer sb=new StringBuffer();
						sb.append("本次观看时长：");
						int hour=time/3600;
						int minute=time%3600/60;
						int second=time%60;
						if(hour>0){
							sb.append(hour+"时");
						}
						if(minute>0){
							sb.append(minute+"分");
						}
						sb.append(second+"秒");
						Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("听课信息");
						builder.setMessage(sb.toString());
						builder.setNegativeButton("确定", null);
						builder.show();
					}
				} catch (Exception e) {
					// Parse errors or a rejected body show nothing to the user.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}
	protected void getPlayStreamPath(final ListenLessons info) {
		RequestParams params=new RequestParams("liveId", info.id);
		SokeApi.loadData("liveConfig/getPlayStream", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						try {
							// Backslashes and double quotes are stripped so that a JSON-quoted
							// string body becomes the bare stream name; an empty result or
							// "Error!" shows the busy message.
							String stream_path = new String(bytes).replace("\\", "").replace("\"", "");
							if (stream_path != null && !"".equals(stream_path) && !"Error!".equals(stream_path)) {
								getLivePayInterval(stream_path, info);
							} else if (stream_path == null) {
								ToastUtils.show("直播老师暂时离开，请稍后再试");
							} else {
								ToastUtils.show("服务器繁忙，请稍后再试");
							}
						} catch (Exception e) {
							ToastUtils.show("服务器繁忙，请稍后再试");
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						ToastUtils.show("网络异常");
					}
				});
	}
	protected void getLivePayInterval(final String stream_path,
			final ListenLessons info) {
		// The player starts in every outcome: success, a parse error or a network failure. Only a
		// body that is not "Error!" and parses as an integer after removing its quotes updates
		// intervalTime; for example "\"5\"" gives 5.
		SokeApi.loadData("liveConfig/getLivePayInterval", null, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String result=new String(arg2);
					if(!"Error!".equals(result)){
						intervalTime=Integer.valueOf(result.replace("\"", ""));
					}
					listenLive(stream_path, info);
				} catch (Exception e) {
					listenLive(stream_path, info);
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				listenLive(stream_path, info);
			}
		});
	}
	protected void listenLive(String stream_path, ListenLessons info) {
		// Started with request code 1, so its result is handled by the else branch of
		// onActivityResult, which leads to listenEnd.
		Intent intent = new Intent(getActivity(), VedioUI.class);
		intent.putExtra("isLive", true);
		TLog.log("info=" + info);
		intent.putExtra("id", info.id);
		intent.putExtra("intervalTime", intervalTime);
		// 直播支付需要的上下传字段
		if (choose_pay_set) {
			intent.putExtra("transactionNumber", paySetListInfo.transactionNumber);
		}else{
			// The transactionNumber extra is left out when neither source has a value.
			if(transactionNumber!=null){
				intent.putExtra("transactionNumber", transactionNumber);
			}
		}
		// Carries the record id from startListenLive so that the player and listenEnd refer to the
		// same listen record.
		intent.putExtra("recorder.id", listenRecordInfo_id);
		// 数据是ios创建的话，传true
		intent.putExtra("fromIOS", info.listen_equipment == 1);
		TLog.log("info.listen_eqiupment="+info.listen_equipment);
		intent.putExtra("streamName", stream_path);
		TLog.log("info.create_user_stag + info.id=" + info.create_user_stag + info.id);
		startActivityForResult(intent, 1);
	}

	private void getPaySets(final ListenLessons info) {
		// The flag is set before the request is made, so the later steps switch to
		// paySetListInfo's transaction number from this point on.
		choose_pay_set = true;
		SokeApi.loadData("selectPersonalPaymentSorting", null, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, org.apache.http.Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						paySetListInfo = GsonUtils.fromJson(arg2, PaySetListInfo.class);
						Intent payIntent = new Intent(getActivity(), PaySetChoicesUI.class);
						payIntent.putExtra("info", paySetListInfo);
						// Type 1 lessons are labelled as on-demand (PLAY); all others as live
						// (LIVE).
						if (info.type == 1) {
							payIntent.putExtra("type", "观看点播");
							payIntent.putExtra("flag", "PLAY");
						} else {
							payIntent.putExtra("type", "观看直播");
							payIntent.putExtra("flag", "LIVE");
						}
						payIntent.putExtra("isfree", info.is_free == 0);
						payIntent.putExtra("title", info.title == null ? "" : info.title);
						// A free lesson (is_free 0) is priced 0; otherwise the token price is
						// formatted by Utils.get2Number.
						if (info.is_free == 0) {
							payIntent.putExtra("price", 0);
						} else {
							payIntent.putExtra("price", Utils.get2Number(lessionTokenInfo.listenLessonInfo.tokens.doubleValue()));
						}
						// Request code 6 is matched in onActivityResult, which continues playback
						// when the result is 4.
						startActivityForResult(payIntent, 6);
					} else {
						ToastUtils.show("获取支付设置信息失败");
					}
				} catch (Exception e) {
					ToastUtils.show("获取支付设置信息失败");
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int arg0, org.apache.http.Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params=new RequestParams();
		// Pages hold 10 rows sorted by create_time; sort_type sets the direction, and page.type 2
		// selects this list's lesson kind.
		params.put("page.currentPage", currentPage);
		params.put("page.order_filed", "create_time");
		params.put("page.order_type", sort_type);
		params.put("page.type", 2);
		params.put("page.perPageCount", 10);
		return params;
	}
}
