/*
 * Lists the sponsorship records of the organization whose id arrives in the host activity's
 * "orgid" extra, page by page, and lets the user act on a tapped record. The base pager fragment
 * requests the path with the current page. showListView then appends or replaces rows and builds a
 * menu of the actions each record's state allows. showControls runs the chosen action: downloading
 * and previewing an attachment, transferring the balance, refusing, or, for agree, append and
 * details, fetching the organization's token balance into a shared field before changeRequest
 * shows the amount dialog. Successful server changes call reLoad.
 */
package com.belrador.shiyouhui.ui.fragment.detail.orgnazition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityPdfInfo;
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.OrgSponedActivities;
import com.belrador.shiyouhui.bean.SponorActivityList;
import com.belrador.shiyouhui.ui.activity.PDFPreviewUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 我发起的赞助
 */
public class OrgSponedActivity extends BasePagerFragment<SponorActivityList.ActivitySponsorshipTOs>{

	private MyAdapter adapter;
	private OrgSponedActivities info;
	private int org_id;
	/**
	 * Attachments are saved under this directory, and isInStoreDir only accepts files that resolve
	 * beneath it.
	 */
	private String storePath = DownloadUtils.DOWNLOAD_ROOTPATH+"/cache/";
	/**
	 * Relative request path returned from getUrl for fetching the list.
	 */
	private String path = "myOrgSponsorshipList";
	/**
	 * Shared by the callbacks of one attachment download; it is reset before each download and
	 * read in onFinish to choose between an error toast and the preview.
	 */
	private boolean isError = false;
	/**
	 * Available balance from the last selectOrgToken reply; changeRequest both displays it and
	 * uses it as the upper limit for the entered amount.
	 */
	private double tokens;
	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		// Without the extra, org_id becomes -1 and is still sent as the id parameter.
		org_id = getActivity().getIntent().getIntExtra("orgid", -1);
		return path;
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("id", org_id);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure only a toast is shown; the list, the views and isLoadMore keep
			// their previous values.
			info = GsonUtils.fromJson(result, OrgSponedActivities.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A load-more reply is appended to the rows already shown; any other reply replaces them.
		if(!isLoadMore){
			list.clear();
		}
		
		// no data
		if(info.results.page.nums==0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何活动");
		}else{
			// data is not null
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.results.page.nums);
			list.addAll(info.results.result.ActivitySponsorshipTO);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdapter(list,getActivity());
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							final int position, long arg3) {
						if(position<=list.size()){
							// The click position is one more than the list index, so position-1 is
							// used both for this lookup and for showControls.
							final SponorActivityList.ActivitySponsorshipTOs info = list.get(position-1);
							// 需要显示的item
							List<String> dos = new ArrayList<String>();
							// Actions are collected as display labels, and showControls dispatches
							// on the same label strings, so a label changed here must be changed
							// there too.
							if(info.state==1){
								dos.add("查看附件");
							}
							// 已经结束的活动，且已经成功的，可以追加
							if(StringUtils.calDateDifferent(info.end_time.replace("T", " "),StringUtils.getCurTimeStr())<0&&("PASS".equals(info.result))){
								// Offered only when calDateDifferent, given the end time with its
								// 'T' replaced by a space and the current time string, returns a
								// negative value and the record result is PASS.
								dos.add("追加赞助金额");
							}
							// 结束且有余额才能余额转出
							if(info.time_over==1&&info.sponsorshipBalance>0){
								// Balance transfer needs time_over equal to 1 and a positive
								// sponsorshipBalance.
								dos.add("余额转出");
							}
							if("APPLICATION".equals(info.result)){
								dos.add("同意");
								dos.add("拒绝");
							}
							// 查看详情
							dos.add("查看详情");
							// Details is added unconditionally, so the menu is never empty. For
							// example, a record in APPLICATION with state 1 yields attachment,
							// agree, refuse, details in that order.
							String[] controls = new String[dos.size()];
							dos.toArray(controls);
							showControls(controls,position-1);
						}
					}

				});
			}
			// Clearing the flag here means only the reply to a load-more request is appended; the
			// flag stays set when page.nums is 0.
			if(isLoadMore){
				isLoadMore = false;
			}
		}
		
	}

	/**
	 * 弹出可对该条赞助执行的操作
	 * @param controls 操作名称
	 * @param position 列表中的位置
	 */
	protected void showControls(String[] controls,  final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("操作");
		builder.setItems(controls, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The record is looked up when the dialog item is clicked, using the index
				// captured when the menu was built.
				final SponorActivityList.ActivitySponsorshipTOs infoList = list.get(position);
				if("查看附件".equals(controls[which])){
					ToastUtils.show("正在加载数据，请稍等");
					// First step of the attachment flow: request the activity's document info,
					// whose resource name and store path drive the download.
					RequestParams params = new RequestParams("id",infoList.activityId);
					SokeApi.loadData("showActivityInfoDoc.html", params, new AsyncHttpResponseHandler(){

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							ActivityPdfInfo activityPdfInfo = GsonUtils.fromJson(responseBody, ActivityPdfInfo.class);
							String fileName = activityPdfInfo.resourceInfo.res_name;
							// The file name comes from the server reply, so the resolved path is
							// checked against storePath before anything is written.
							final File file = new File(storePath+"/"+fileName);
							TLog.log(file.getPath());
							if(!isInStoreDir(file)){
								ToastUtils.show("资源异常");
								return;
							}
							// 打开文件
							try {
								// Opening the stream creates or truncates the file before the
								// download starts; a FileNotFoundException here ends the flow with
								// a toast.
								final FileOutputStream stream = new FileOutputStream(file);
								isError = false;
								// 加载请求的pdf 文件
								SokeApi.loadData(activityPdfInfo.resourceInfo.store_path.replace("\\","/"), null, new AsyncHttpResponseHandler(){
									
									@Override
									public void onSuccess(int statusCode, Header[] headers,
											byte[] responseBody) {
										// The whole body is written in one call; a non-200 success
										// closes the stream early and marks the error.
										if (statusCode==200) {
											try {
												stream.write(responseBody);
											} catch (IOException e) {
												e.printStackTrace();
												isError = true;
											}
										}else {
											ToastUtils.show("数据异常");
											try {
												stream.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											isError = true;
										}
									}
									
									// In this async library onFinish runs after onSuccess or
									// onFailure, so the stream is closed here in every case. The
									// preview opens only when no earlier step set isError.
									@Override
									public void onFinish() {
										super.onFinish();
										try {
											stream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										if(isError){
											ToastUtils.show("资源异常");
										}else{
											Intent intent = new Intent(getActivity(),PDFPreviewUI.class);
											intent.putExtra("path",file.getPath());
											intent.setAction(Intent.ACTION_VIEW);
											startActivity(intent);
											
										}
										
									}
									
									// A failed download closes the stream and sets isError, so
									// onFinish shows the error toast instead of the preview.
									@Override
									public void onFailure(int statusCode, Header[] headers,
											byte[] responseBody, Throwable error) {
										ToastUtils.show("网络异常");
										isError =true;
										try {
											stream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}});
								
								
								
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								ToastUtils.show("资源异常");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							ToastUtils.show("网络异常");
						}});
				}else if("同意".equals(controls[which])){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("提示");
					builder.setMessage("确定同意该申请吗");
					builder.setNegativeButton("取消",null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Agree first fetches the organization balance, then continues into
							// the amount dialog through changeRequest with PASS.
							getOrgTokens(infoList.sponsorshipId,"PASS",infoList.id);
						}
					});
					builder.show();
					
				}else if("拒绝".equals(controls[which])){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("提示");
					builder.setMessage("确定拒绝该申请吗");
					builder.setNegativeButton("取消",null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Refuse skips the balance lookup and posts the REFUSE result
							// directly.
							changeRequest("REFUSE",infoList.id);
						}
					});
					builder.show();
					
				}else if("余额转出".equals(controls[which])){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("提示");
					builder.setMessage("提取的金额将回到您的机构账户上");
					builder.setNegativeButton("取消",null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Moves the remaining sponsorship balance back; the list reloads on
							// success.
							getoutLeft(infoList.id);
						}
					});
					builder.show();
					
				}else if("追加赞助金额".equals(controls[which])){
					
					// Append takes the same route as agree and as details: a balance lookup, then
					// the amount dialog.
					getOrgTokens(infoList.sponsorshipId,"PASS",infoList.id);
					
				}else if("查看详情".equals(controls[which])){
					getOrgTokens(infoList.sponsorshipId,"PASS",infoList.id);
				}
			}

		});
		builder.show();
		
	}

	/**
	 * Both paths are resolved canonically, collapsing ".." and links, before the prefix test. With
	 * base /data/cache, the name "../x.pdf" resolves to /data/x.pdf and is rejected. The appended
	 * separator stops a sibling such as /data/cache2 from passing, and any IOException counts as
	 * outside.
	 */
	private boolean isInStoreDir(File file) {
		try {
			String base = new File(storePath).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param id
	 * 提取赞助余额
	 */
	protected void getoutLeft(int id) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		SokeApi.loadData("addSponsorshipBalanceToOrgTokens", params, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// Utils.isOK decides success from the body; a thrown exception is treated like
					// a failed result.
					if(Utils.isOK(responseBody)){
						reLoad();
					}else{
						ToastUtils.show("操作失败");
					}
				} catch (Exception e) {
					ToastUtils.show("操作失败");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}});
	}

	/**
	 * 查询机构账户余额后设置赞助金额
	 * @param sponsorshipId 赞助机构id
	 * @param id 赞助记录id
	 */
	private void getOrgTokens(int sponsorshipId, String type, final int id) {
		RequestParams params = new RequestParams();
		params.put("id", sponsorshipId);
		// The record's sponsorshipId is sent as id to selectOrgToken.
		SokeApi.loadData("selectOrgToken.html", params, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if(Utils.isOK(responseBody)){
						OrgAcountInfo info = GsonUtils.fromJson(responseBody, OrgAcountInfo.class);
						// The balance must be stored before changeRequest runs, because the amount
						// dialog reads this field rather than a parameter.
						tokens = info.orgTokenInfo.tokens;
						changeRequest("PASS",id);
					}else{
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}});
		
	}

	protected void changeRequest(String result,final int id) {
		// PASS opens an amount dialog and posts to sponsorshipAmountSet; any other result, such as
		// REFUSE, posts straight to changeSponsorshipResult with the record id and reloads on
		// success.
		if("PASS".equals(result)){
			// 接口：sponsorshipAmountSet
			// activity_id 
			// amountOfSponsorship
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("设置赞助金额");
			View view = View.inflate(getActivity(), R.layout.sponor_to_set_amount,null);
			final EditText editText = (EditText) view.findViewById(R.id.amount);
			TextView tv = (TextView) view.findViewById(R.id.able);
			tv.setText("账户可用余额（元）："+Utils.get2Number(tokens));
			builder.setView(view);
			builder.setNegativeButton("取消",null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example with tokens of 100: blank or non-numeric input only toasts, "150" is
					// rejected as over the balance, and "80" is sent. In both rejected cases the
					// dialog still closes, as the positive button dismisses it.
					if(!StringUtils.isNumber(editText.getText().toString())){
						ToastUtils.show("您还未设置赞助金额");
					}else{
						if(Double.valueOf(editText.getText().toString())>tokens){
							ToastUtils.show("当前可用余额不足");
						}else{
							RequestParams params = new RequestParams();
							// The record id is sent as activity_id, and the amount is the raw
							// EditText content.
							params.put("activity_id", id);
							params.put("amountOfSponsorship",editText.getText());
							SokeApi.loadData("sponsorshipAmountSet", params, new AsyncHttpResponseHandler(){
								
								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									try {
										if(Utils.isOK(responseBody)){
											reLoad();
										}else{
											ToastUtils.show("操作失败");
										}
									} catch (Exception e) {
										ToastUtils.show("操作失败");
										e.printStackTrace();
									}
								}
								
								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									ToastUtils.show("网络异常");
								}});
						}
					}
				}
			});
			builder.show();
		}else{
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("result", result);
			SokeApi.loadData("changeSponsorshipResult", params, new AsyncHttpResponseHandler(){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						if(Utils.isOK(responseBody)){
							reLoad();
						}else{
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						ToastUtils.show("操作失败");
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}});
		}
		
	}

	/**
	 * Binds each record to the shared activity_item layout, reusing inflated rows through a tagged
	 * Holder.
	 */
	public class MyAdapter extends ListViewBaseAdapter<SponorActivityList.ActivitySponsorshipTOs>{

		public MyAdapter(List<com.belrador.shiyouhui.bean.SponorActivityList.ActivitySponsorshipTOs> list,
				Context context) {
			super(list, context);
		}
		class Holder{
			TextView title,location,time,range,org_rang,create_org,price,state;
		}
		/**
		 * A single holder field is shared by every getView call and only refers to the row being
		 * bound at that moment.
		 */
		Holder holder = null;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views that sponsorship rows do not need are hidden once, when a row is inflated;
			// recycled rows keep that state.
			if(convertView==null){
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_item, null);
				// 组织单位
				holder.create_org = (TextView) convertView.findViewById(R.id.create_org);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.state.setVisibility(View.VISIBLE);
				holder.price.setVisibility(View.VISIBLE);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.range = (TextView) convertView.findViewById(R.id.range);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				// 活动范围
				holder.org_rang = (TextView) convertView.findViewById(R.id.org_rang);
				// 不需要显示的控件
				holder.org_rang.setVisibility(View.GONE);
				holder.range.setVisibility(View.GONE);
				holder.location.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			SponorActivityList.ActivitySponsorshipTOs infoList = list.get(position);
			holder.title.setText("主题："+infoList.activity_title);
			
			if(infoList.activity_org_name==null){
				// A null organization name is replaced with "" on the record itself, so the row
				// never shows "null".
				infoList.activity_org_name="";
			}
			holder.create_org.setText("组织单位："+infoList.activity_org_name);
			// Only the text before the first 'T' of each time is shown.
			holder.time.setText("活动时间："+infoList.start_time.split("T")[0]+"~"+infoList.end_time.split("T")[0]);
			// Any result other than APPLICATION or PASS, including null, is shown as refused.
			if("APPLICATION".equals(infoList.result)){
				holder.state.setText("申请状态：申请中");
			}else if("PASS".equals(infoList.result)){
				holder.state.setText("申请状态：已通过");
			}else{
				holder.state.setText("申请状态：已拒绝");
			}
			holder.price.setText("赞助余额："+Utils.get2Number(infoList.sponsorshipBalance)+"(元)");
			return convertView;
		}
			
		}

}
