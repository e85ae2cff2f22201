/*
 * Binds alliance records (OrgUnionDetailInfo) into list rows and wires each row's action button to
 * SokeApi requests. The flag given to the constructor picks the behaviour: 1 shows membership
 * state with join, quit or invitation actions, 2 opens a management menu, 3 joins through an
 * organisation picker. Joining chains getAbleOrgs, which stores the chosen organisation in the
 * shared orgid field, into request4JoinOrgUnion, which on server state "2" continues into
 * result4JoinInAll to collect an application message. Responses refresh the pager fragments of the
 * hosting OrgUnionUI, so the adapter's context must be that activity.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgUnionDetailInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.ui.activity.detail.EnviteUnionMemberUI;
import com.belrador.shiyouhui.ui.activity.detail.MyMessageUI;
import com.belrador.shiyouhui.ui.activity.detail.OrgUnionUI;
import com.belrador.shiyouhui.ui.activity.detail.UnionDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.UnionMemberManageUI;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyOrgUnionAdapter extends ListViewBaseAdapter {

	/**
	 * Read in getView and in every click handler; values other than 1, 2 and 3 only show the
	 * member count, and the button then does nothing when clicked.
	 */
	private int flag;

	public MyOrgUnionAdapter(List list, Context ctx, int flag) {
		super(list, ctx);
		this.flag = flag;
	}

	/**
	 * Reuses recycled rows through the Holder stored as the view tag, so findViewById runs once
	 * per inflated row rather than on every bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.orgunion_item, null);
			holder.manage = (TextView) convertView.findViewById(R.id.manage);
			holder.union = (TextView) convertView.findViewById(R.id.union);
			holder.comment = (EditText) convertView.findViewById(R.id.comment);
			holder.create_org = (TextView) convertView
					.findViewById(R.id.create_org);
			holder.area = (TextView) convertView.findViewById(R.id.area);
			holder.create_time = (TextView) convertView
					.findViewById(R.id.create_time);
			holder.exist_time = (TextView) convertView
					.findViewById(R.id.exist_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final OrgUnionDetailInfo detailInfo = (OrgUnionDetailInfo) list
				.get(position);

		holder.union.setText(detailInfo.alliance_name);

		// Both labels are five characters long, so the span covers indices 5 to 7, which are the
		// two appended spaces; the drawable replaces them and the organisation name follows.
		if ("3".equals(detailInfo.state)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					flag == 1 ? "加入机构：" : "发起机构：");
			ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.authed_org);
			ssb.append("  ");
			ssb.setSpan(imageSpan, "发起机构：".length(), "发起机构：".length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(detailInfo.alliance_org_name);
			holder.create_org.setText(ssb);
		} else {
			holder.create_org.setText((flag == 1 ? "加入机构:"
					: "发起机构：")
					+ detailInfo.alliance_org_name);
		}

		// A null description is shown as an empty field instead of the text "null".
		holder.comment.setText(detailInfo.alliance_desc == null ? ""
				: detailInfo.alliance_desc);

		String area;

		// The first unrestricted level cuts off the rest: province "P" with an unrestricted city
		// gives "P", while an unrestricted province gives the fixed unrestricted text whatever the
		// city and town are.
		if ("不限省".equals(detailInfo.alliance_province)) {
			area = "不限";
		} else if ("不限市".equals(detailInfo.alliance_city)) {
			area = detailInfo.alliance_province;
		} else if ("不限县区".equals(detailInfo.alliance_town)) {
			area = detailInfo.alliance_province + detailInfo.alliance_city;
		} else {
			area = detailInfo.alliance_province + detailInfo.alliance_city
					+ detailInfo.alliance_town;
		}

		holder.area.setText("联盟区域：" + area);
		// Keeps only the part before the first "T"; a value with no "T" is shown whole.
		holder.create_time
				.setText("创建时间：" + detailInfo.create_time.split("T")[0]);

		if (flag == 1) {
			// Each states value sets both views' visibility explicitly, because a recycled row may
			// still show the settings of a previous item.
			if ("3".equals(detailInfo.states)) {
				holder.manage.setText("收到邀请");
				holder.manage.setVisibility(View.VISIBLE);
				holder.exist_time.setVisibility(View.GONE);
			} else if ("2".equals(detailInfo.states)) {
				holder.manage.setVisibility(View.VISIBLE);
				holder.manage.setText("加入");
				holder.exist_time.setVisibility(View.VISIBLE);
				holder.exist_time
						.setText("退出时间："
								+ (detailInfo.quit_time == null ? ""
										: detailInfo.quit_time.split("T")[0]));
			} else if ("0".equals(detailInfo.states)) {
				holder.manage.setVisibility(View.VISIBLE);
				holder.exist_time.setVisibility(View.INVISIBLE);
				holder.manage.setText("退出");
			} else if ("1".equals(detailInfo.states)) {
				holder.exist_time.setVisibility(View.VISIBLE);
				holder.manage.setVisibility(View.INVISIBLE);
				holder.exist_time.setText("状态：申请中");
			}
		} else {
			// Flags 2 and 3 reuse the exist_time view for the member count.
			holder.exist_time.setText("成员数：" + detailInfo.sum_nums);
		}

		// Runs after the flag branch above, so in mode 3 the button always reads as join, whatever
		// label was bound before.
		if (flag == 3) {
			holder.manage.setText("加入");
		}

		// A fresh listener is set on every bind so that it captures this position's detailInfo and
		// not the item a recycled row showed earlier.
		holder.manage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (flag) {
				case 3:
					// Join types 1 and 2 take the same path; any other join type only shows the
					// refusal toast.
					if (detailInfo.join_type == 1) {
						getAbleOrgs(detailInfo);
					} else if (detailInfo.join_type == 2) {
						getAbleOrgs(detailInfo);
					} else {
						ToastUtils.show("很抱歉，该联盟不允许加入");
					}

					break;

				case 1:
					// States "3" opens the message screen with request code 3. Outside state "2", a
					// null quit_time is read as current membership, so the button quits; otherwise
					// it asks to rejoin with the item's own org_id.
					if ("3".equals(detailInfo.states)) {
						Intent mIntent = new Intent(mContext, MyMessageUI.class);
						((OrgUnionUI) mContext)
								.startActivityForResult(mIntent, 3);
					} else if (!"2".equals(detailInfo.states)
							&& detailInfo.quit_time == null) {
						quit4JoinOrgUnion(detailInfo);
					} else {
						request4JoinOrgUnion(detailInfo);
					}

					break;

				// Menu indices map to invite, member management, edit and delete; only edit uses
				// startActivityForResult, with request code 1 on the hosting OrgUnionUI.
				case 2:
					final String[] manages = new String[] { "邀请机构", "成员管理",
							"修改", "删除" };
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("操作");
					builder.setItems(manages, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							switch (which) {
							case 0:
								intent = new Intent(mContext,
										EnviteUnionMemberUI.class);
								intent.putExtra("id", detailInfo.id);
								mContext.startActivity(intent);
								break;

							case 1:
								intent = new Intent(mContext,
										UnionMemberManageUI.class);
								intent.putExtra("id", detailInfo.id);
								mContext.startActivity(intent);
								break;

							case 2:
								intent = new Intent(mContext,
										UnionDetailUI.class);
								intent.putExtra("id", detailInfo.id);
								((OrgUnionUI) mContext).startActivityForResult(
										intent, 1);
								break;

							case 3:
								// Deletion is not sent straight away; deletUnion asks for
								// confirmation first.
								deletUnion(detailInfo);
								break;

							default:
								break;
							}
						}
					});

					// With no break here, control continues into default, which only breaks.
					builder.show();
				default:
					break;
				}
			}
		});

		return convertView;
	}

	/**
	 * Asks for confirmation, then posts the alliance id. State "2" reports that other members
	 * remain, "1" reloads all three pagers, any other state does nothing, and an unparseable body
	 * shows the data error toast.
	 */
	private void deletUnion(final OrgUnionDetailInfo detailInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定删除该联盟吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SokeApi.loadData("deleteOrgAllianceDetails.html", new RequestParams(
						"id", detailInfo.id), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String state = new JSONObject(new String(responseBody)).getString("state");
							// The state is read as a string, so a numeric JSON value is matched
							// only if getString turns it into the same text.
							if ("2".equals(state)) {
								ToastUtils.show("删除失败，还有其他成员");
							} else if ("1".equals(state)) {
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[0])
										.reLoad();
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[1])
										.reLoad();
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[2])
										.reLoad();
							}
						} catch (Exception e) {
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
			}
		});
		builder.show();
	}

	/**
	 * Loads the organisations that may join this alliance. An empty list only shows a toast;
	 * otherwise a single-choice dialog stores the chosen organisation's id in orgid and sends the
	 * join request with it.
	 */
	protected void getAbleOrgs(final OrgUnionDetailInfo detailInfo) {
		SokeApi.loadData("selectJoinOrgs.html", new RequestParams(
				"alliance_id", detailInfo.id), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					if (Utils.isOK(responseBody)) {
						final OrgnazitionInfo info = GsonUtils
								.fromJson(responseBody, OrgnazitionInfo.class);
						// A null orgInfoToList throws here and ends in the catch, which shows the
						// data error toast.
						if (info.orgInfoToList.size() == 0) {
							ToastUtils.show("您当前没有可加入的机构");
						} else {
							String[] orgs = new String[info.orgInfoToList
									.size()];
							for (int i = 0; i < orgs.length; i++) {
								orgs[i] = info.orgInfoToList.get(i).org_name;
							}

							// The dialog preselects index 0, so orgid starts as the first entry;
							// confirming without touching the list then joins with that
							// organisation.
							orgid = info.orgInfoToList.get(0).id;

							AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
							mBuilder.setTitle("选择机构");
							mBuilder.setSingleChoiceItems(orgs, 0,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											orgid = info.orgInfoToList
													.get(which).id;
										}
									});
							mBuilder.setNegativeButton("取消", null);
							mBuilder.setPositiveButton("加入",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A new object is built so the request carries the
											// picked orgid and not the org_id of the listed
											// alliance; only id, org_id and join_type are set.
											OrgUnionDetailInfo mDetailInfo = new OrgUnionDetailInfo();
											mDetailInfo.id = detailInfo.id;
											mDetailInfo.org_id = orgid;
											mDetailInfo.join_type = detailInfo.join_type;
											request4JoinOrgUnion(mDetailInfo);
										}
									});
							mBuilder.show();
						}
					} else {
						ToastUtils.show("数据异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("数据异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtils.show("网络异常");
			}
		});
	}

	/**
	 * Shared between the picker and the join button of the latest getAbleOrgs dialog; each
	 * response overwrites it with the first entry before the user chooses.
	 */
	int orgid = 0;

	/**
	 * Posts the alliance id and organisation id. State "3" reloads all three pagers, "2" moves on
	 * to the application message dialog with the same detailInfo, and any other state reports
	 * failure.
	 */
	protected void request4JoinOrgUnion(final OrgUnionDetailInfo detailInfo) {
		RequestParams params = new RequestParams();
		params.put("id", detailInfo.id);
		params.put("org_id", detailInfo.org_id);
		SokeApi.loadData("requestForJoinOrgAllianceStates.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String state = new JSONObject(new String(responseBody))
									.getString("state");

							if ("3".equals(state)) {
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[0])
										.reLoad();
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[1])
										.reLoad();
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[2])
										.reLoad();
							} else if ("2".equals(state)) {
								result4JoinInAll(detailInfo);
							} else {
								ToastUtils.show("加入联盟失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Expects R.layout.edittext to be a FrameLayout whose first child is the EditText. Empty input
	 * shows a toast and sends nothing. Otherwise the message is posted with id and org_id: "2"
	 * reloads the pagers, "3" is silent, and any other state reports failure.
	 */
	protected void result4JoinInAll(final OrgUnionDetailInfo detailInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("请输入申请内容");
		final FrameLayout editFrame = (FrameLayout) View.inflate(mContext,
				R.layout.edittext, null);
		final EditText et = (EditText) editFrame.getChildAt(0);
		builder.setView(editFrame);
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TextUtils.isEmpty(et.getText())) {
					ToastUtils.show("您没有填写申请内容");
				} else {
					RequestParams params = new RequestParams();
					params.put("id", detailInfo.id);
					params.put("message_content", et.getText());
					params.put("org_id", detailInfo.org_id);
					SokeApi.loadData("requestForJoinOrgAlliance.html", params,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									try {
										String state = new JSONObject(new String(responseBody))
												.getString("state");

										if ("2".equals(state)) {
											((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[0])
													.reLoad();
											((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[1])
													.reLoad();
											((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[2])
													.reLoad();
										} else if (!"3".equals(state)) {
											ToastUtils.show("加入联盟失败");
										}
									} catch (Exception e) {
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									ToastUtils.show("网络异常");
								}
							});
				}
			}
		});

		builder.show();
	}

	/**
	 * The same alliance id and organisation id as the join request are sent under
	 * orgAlliance-prefixed keys. State "2" reports that the creating organisation cannot quit, and
	 * "1" reloads only the first pager.
	 */
	protected void quit4JoinOrgUnion(final OrgUnionDetailInfo detailInfo) {
		RequestParams params = new RequestParams();
		params.put("orgAlliance.alliance_id", detailInfo.id);
		params.put("orgAlliance.org_id", detailInfo.org_id);
		SokeApi.loadData("quitForJoinOrgAlliance.html", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String state = new JSONObject(new String(responseBody))
									.getString("state");

							if ("2".equals(state)) {
								ToastUtils.show("创建机构不能退出联盟");
							} else if ("1".equals(state)) {
								((BasePagerFragment) (((OrgUnionUI) mContext).adapter).pagers[0])
										.reLoad();
							} else {
								ToastUtils.show("退出失败");
							}
						} catch (Exception e) {
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Holds one row's view references so that getView can rebind a recycled row without looking
	 * its views up again.
	 */
	class Holder {
		TextView union;
		EditText comment;
		TextView create_org;
		TextView area;
		TextView create_time;
		TextView exist_time;
		TextView manage;
	}

}
