/*
 * Renders rows of evaluation groups inside a ReleaseEvaluate screen and lets the user pick one.
 * The host activity's group_for_act flag selects between two modes. In one mode the price is
 * hidden, and choosing a group asks for confirmation and then posts the choice to the server. In
 * the other mode the price is shown, and choosing opens SetInfosForReleaseEvaUI for a result. The
 * rows come from the base list. The separate infos list only supplies the type and id of its first
 * element.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaluateClassInfo;
import com.belrador.shiyouhui.bean.EvaluateGroupInfo;
import com.belrador.shiyouhui.ui.activity.detail.EvaGroupDetailInfoUI;
import com.belrador.shiyouhui.ui.activity.detail.ReleaseEvaluate;
import com.belrador.shiyouhui.ui.activity.detail.SetInfosForReleaseEvaUI;
import com.belrador.shiyouhui.utils.DateTimePickDialogUtil;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RealesEvaluareToGroupAdapter extends ListViewBaseAdapter {

	/**
	 * Only element 0 is read, and only on the non-activity choose path, so it must hold at least
	 * one entry before such a click.
	 */
	private List<EvaluateClassInfo.ListenLessonListTO> infos;
	public List<EvaluateClassInfo.ListenLessonListTO> getInfos() {
		return infos;
	}
	public void setInfos(List<EvaluateClassInfo.ListenLessonListTO> infos) {
		this.infos = infos;
	}
	/**
	 * The list is raw, but getView reads every element as EvaluateGroupInfo.EvaluateLessonTOList.
	 */
	public RealesEvaluareToGroupAdapter(List list, Context context) {
		super(list, context);
	}

	@SuppressWarnings("rawtypes")
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Casting the context gives access to group_for_act and limit_type; a context that is not
		// a ReleaseEvaluate throws ClassCastException here on the first row.
		final ReleaseEvaluate releaseEvaluate = (ReleaseEvaluate) mContext;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.create_evaluate_item,
					null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.no = (TextView) convertView.findViewById(R.id.no);
			holder.org = (TextView) convertView.findViewById(R.id.org);
			holder.nums = (TextView) convertView.findViewById(R.id.nums);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.choose = (TextView) convertView.findViewById(R.id.choose);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			// Price visibility is set only when a row is first inflated. Recycled rows keep it,
			// which stays consistent because the flag comes from the same host activity.
			if(releaseEvaluate.group_for_act){
				holder.price.setVisibility(View.INVISIBLE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The item is final so the click listeners below capture this row's item and not a
		// recycled one.
		final EvaluateGroupInfo.EvaluateLessonTOList info = (EvaluateGroupInfo.EvaluateLessonTOList) list
				.get(position);
		holder.title.setText(info.group_name);
		holder.no.setText("编号：" + info.no);

		holder.org.setText("所属机构："
				+ (info.org_name == null ? "无" : info.org_name));
		holder.nums.setText("人数：" + info.number);
		// Listeners are rebound on every call, so a recycled view always opens the detail for its
		// current item.
		holder.detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EvaGroupDetailInfoUI.class);
				intent.putExtra("info", info);
				intent.putExtra("id", info.id);
				mContext.startActivity(intent);
			}
		});
		// For example, an evaluate_price of 0.0 shows "免费", while 12.5 shows "12.5元/人".
		if (!releaseEvaluate.group_for_act) {
			holder.price.setText("资费标准："
					+ (info.evaluate_price == 0.0 ? "免费" : info.evaluate_price
							+ "元/人"));
		}
		holder.choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(releaseEvaluate.group_for_act){
					// The id extra from the host's own intent, defaulting to 0, is sent together
					// with the chosen group's id.
					showEndTimeSet(releaseEvaluate.getIntent().getIntExtra("id", 0),info.id);
				}else{
					Intent intent = new Intent(mContext, SetInfosForReleaseEvaUI.class);
					intent.putExtra("info", info);
					intent.putExtra("type", infos.get(0).type);
					intent.putExtra("id", infos.get(0).id);
					// Request code 1 routes the outcome to ReleaseEvaluate's onActivityResult.
					intent.putExtra("limit_type", ((ReleaseEvaluate)mContext).limit_type);
					((ReleaseEvaluate)mContext).startActivityForResult(intent, 1);
				}
				
			}
		});
		return convertView;
	}
	/**
	 * Shows a confirmation dialog. Only the positive button posts group.id and group.groupId to
	 * activity/evaluate/setGroup; cancelling sends nothing.
	 */
	private void showEndTimeSet(final int id, final int group_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定选择这个评课组吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				RequestParams params = new RequestParams();
				params.put("group.id", id);
				params.put("group.groupId", group_id);
				SokeApi.loadData("activity/evaluate/setGroup", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
								try {
									// The state is read as a string, so a numeric 1 in the JSON
									// still matches "1". A missing key or a body that is not JSON
									// throws and falls into the catch, which shows the failure
									// toast.
									JSONObject obj = new JSONObject(new String(arg2));
									String state = obj.getString("state");
									// On success the host activity is closed with result code 5,
									// so the screen that started it can tell that a group was set.
									if("1".equals(state)){
										((Activity)mContext).setResult(5);
										((Activity)mContext).finish();
									}else if("3".equals(state)){
										// State "3" is the only code with its own message; every
										// other state shows the generic failure toast.
										ToastUtils.show("账户余额不足");
									}else{
										ToastUtils.show("操作失败");
									}
								} catch (Exception e) {
									ToastUtils.show("操作失败");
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
		});
		builder.show();
	}
	@SuppressLint("SimpleDateFormat")
	private void setTime(final TextView tv) {
		long currentTime=System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String str = sdf.format(new Date(currentTime));
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				(Activity)mContext, str);
		dateTimePicKDialog.dateTimePicKDialog(tv);
	}
	/**
	 * Caches the row's view lookups so findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		TextView title;
		TextView org;
		TextView no;
		TextView nums;
		TextView price;
		TextView choose;
		TextView detail;
	}
}
