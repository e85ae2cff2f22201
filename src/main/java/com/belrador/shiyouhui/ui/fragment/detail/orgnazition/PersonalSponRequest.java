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
import com.belrador.shiyouhui.bean.OrgAcountInfo;
import com.belrador.shiyouhui.bean.PersonalSponRequestList;
import com.belrador.shiyouhui.ui.activity.detail.OrgSponRequestUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgnazitionDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.StringUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class PersonalSponRequest extends BasePagerFragment {

	private String path = "selectlistenLessonLiveList";
	private MyAdapter adapter;
	private PersonalSponRequestList info;
	private double tokens;

	@Override
	protected String getUrl() {
		sort.setVisibility(View.GONE);
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, PersonalSponRequestList.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前还没有任何个人申请");
			return;
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(info.nums);
			list.addAll(info.listenLessonLiveToList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(), OrgnazitionDetailUI.class);
							intent.putExtra("itemInfo", (PersonalSponRequestList.ListenLessonLiveTo) list.get(position - 1));
							intent.putExtra("type", 3);
							intent.putExtra("position", position - 1);
							startActivityForResult(intent, 0);
						}
					}
				});
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("org_id", ((OrgSponRequestUI) getActivity()).org_id);
		return params;
	}

	class MyAdapter extends ListViewBaseAdapter<PersonalSponRequestList.ListenLessonLiveTo> {

		public MyAdapter(List<PersonalSponRequestList.ListenLessonLiveTo> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.personal_spon_request_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.creater = (TextView) convertView.findViewById(R.id.creater);
				holder.live_time = (TextView) convertView.findViewById(R.id.live_time);
				holder.balance = (TextView) convertView.findViewById(R.id.balance);
				holder.recommend = (TextView) convertView.findViewById(R.id.recommend);
				holder.pass = (TextView) convertView.findViewById(R.id.pass);
				holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final PersonalSponRequestList.ListenLessonLiveTo lessonLiveTo = list.get(position);
			holder.title.setText("标题:" + lessonLiveTo.title);
			holder.creater.setText("发布人:" + lessonLiveTo.display_name);
			holder.recommend.setText("简介：" + lessonLiveTo.recommend);
			switch (lessonLiveTo.live_operation_state) {
			case 0:// 0未操作
				holder.state.setVisibility(View.GONE);
				holder.pass.setVisibility(View.VISIBLE);
				holder.pass.setText("同意");
				holder.balance.setVisibility(View.GONE);
				holder.refuse.setVisibility(View.VISIBLE);
				// 同意
				holder.pass.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("提示");
						builder.setMessage("确定同意该申请吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 要去获取账户可用余额
								getOrgTokens(lessonLiveTo.live_org_id, lessonLiveTo.live_listen_id);
							}
						});
						builder.show();
					}
				});
				// 拒绝
				holder.refuse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dealRequest(lessonLiveTo.live_listen_id, 2);
					}
				});
				break;
			case 1:// 1已同意
				holder.balance.setVisibility(View.VISIBLE);
				holder.balance.setText("剩余赞助金额+" + Utils.get2Number(lessonLiveTo.live_org_sponsorship_balance));
				holder.state.setVisibility(View.VISIBLE);
				holder.pass.setVisibility(View.GONE);
				holder.refuse.setVisibility(View.GONE);
				holder.state.setText("已同意");
				// 满足条件时显示余额转出
				if (lessonLiveTo.live_operation_state == 1) {
					if (lessonLiveTo.listen_state == 2 || lessonLiveTo.listen_state == 3) {
						// 剩余余额>0
						if (lessonLiveTo.live_org_sponsorship_balance > 0) {
							holder.pass.setVisibility(View.VISIBLE);
							holder.pass.setText("余额转出");
							holder.pass.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									getOutLeft(lessonLiveTo.live_id);
								}
							});
						}
					}
				}
				break;
			case 2:// 2不同意
				holder.balance.setVisibility(View.GONE);
				holder.state.setVisibility(View.VISIBLE);
				holder.pass.setVisibility(View.GONE);
				holder.refuse.setVisibility(View.GONE);
				holder.state.setText("已拒绝");
				break;
			default:
				break;
			}
			return convertView;
		}

		private void getOrgTokens(final int sponsorshipId, final int id) {
			RequestParams params = new RequestParams();
			params.put("id", sponsorshipId);
			SokeApi.loadData("selectOrgToken.html", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							OrgAcountInfo info = GsonUtils.fromJson(responseBody, OrgAcountInfo.class);
							tokens = info.orgTokenInfo.tokens - info.orgTokenInfo.frozen;
							changeRequest(id);
						} else {
							ToastUtils.show("数据异常");
						}
					} catch (Exception e) {
						ToastUtils.show("数据异常");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		protected void changeRequest(final int id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("设置赞助金额");
			View view = View.inflate(getActivity(), R.layout.sponor_to_set_amount, null);
			final EditText editText = (EditText) view.findViewById(R.id.amount);
			TextView tv = (TextView) view.findViewById(R.id.able);
			tv.setText("账户可用余额（元）：" + Utils.get2Number(tokens));
			builder.setView(view);
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!StringUtils.isNumber(editText.getText().toString())) {
						ToastUtils.show("您还未设置赞助金额");
					} else if (Double.valueOf(editText.getText().toString()) > tokens) {
						ToastUtils.show("当前可用余额不足");
					} else {
						RequestParams params = new RequestParams();
						params.put("id", id);
						params.put("isAgree", 1);
						params.put("amountOfSponsorship", editText.getText());
						SokeApi.loadData("agreeOrRefuseListenLessonLive", params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									if (Utils.isOK(responseBody)) {
										reLoad();
									} else {
										ToastUtils.show("操作失败");
									}
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtils.show("操作失败");
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								ToastUtils.show("网络异常");
							}
						});
					}
				}
			});
			builder.show();
		}

		protected void getOutLeft(final int live_id) {
			RequestParams params = new RequestParams();
			params.put("id", live_id);
			SokeApi.loadData("addPersonSponsorshipBalanceToOrgTokens", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							reLoad();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("操作失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		protected void dealRequest(int live_listen_id, int isAgree) {
			RequestParams params = new RequestParams();
			params.put("id", live_listen_id);
			params.put("isAgree", isAgree);
			SokeApi.loadData("agreeOrRefuseListenLessonLive", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						if (Utils.isOK(responseBody)) {
							reLoad();
						} else {
							ToastUtils.show("操作失败");
						}
					} catch (Exception e) {
						ToastUtils.show("操作失败");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					ToastUtils.show("网络异常");
				}
			});
		}

		class Holder {
			TextView title, creater, live_time, balance, recommend, pass, refuse, state;
		}
	}
}
