package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.UnionMemberInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class UnionMemberManageUI extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout title_bar;
	private FrameLayout content;

	private BasePagerFragment fragment;

	private int id;

	private UnionMemberInfo info;

	private int manage_id = 0;// 管理员id

	@Override
	public int getLayoutId() {
		// The id extra is read here because getLayoutId runs before initBarTint and the fragment's
		// requests. If the extra is absent, -1 is sent as the alliance id.
		id = getIntent().getIntExtra("id", -1);
		return R.layout.findfriends;
	}

	@Override
	protected void initBarTint() {
		super.initBarTint();

		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(getIntent().getBooleanExtra("show", false)?"查看成员":"成员管理");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		initView();
	}

	/**
	 * Hides the search and area controls and puts a member-list fragment into the
	 * result frame.
	 */
	private void initView() {
		findViewById(R.id.searchlayout).setVisibility(View.GONE);
		findViewById(R.id.area).setVisibility(View.GONE);
		content = (FrameLayout) findViewById(R.id.result);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		fragment = new MemberListFragment();

		transaction.replace(R.id.result, fragment).commit();

	}

	public static class MemberListFragment extends BasePagerFragment<UnionMemberInfo.OrgAllianceToList> {
			private UnionMemberAdapter adapter;

			@Override
			protected String getUrl() {

				// Sorting does not apply to this list, so the sort control is hidden whenever the
				// URL is requested.
				sort.setVisibility(View.GONE);

				return "listOrgAllianceMembers.html";
			}

			@Override
			protected RequestParams getParams() {

				RequestParams params = new RequestParams();
				params.put("id", ((UnionMemberManageUI) getActivity()).id);
				params.put("page.currentPage", currentPage);

				return params;
			}

			@Override
			public void showListView() {
				listView.onRefreshComplete();
				// A refresh replaces the rows and a load-more appends to them. The flag is reset
				// so the next call counts as a refresh unless set again.
				if (!isLoadMore) {
					list.clear();
				}
				isLoadMore = false;
				((UnionMemberManageUI) getActivity()).info = null;
				TLog.log(result);
				try {
					((UnionMemberManageUI) getActivity()).info = GsonUtils.fromJson(result, UnionMemberInfo.class);
				} catch (Exception e) {
					ToastUtils.show("数据异常");
					return;
				}
				// nums is the server's total member count, used by the fragment for paging.
				setTotal_nums(((UnionMemberManageUI) getActivity()).info.nums);
				list.addAll(((UnionMemberManageUI) getActivity()).info.orgAllianceToList);
				if (list == null) {
					ToastUtils.show("数据异常");
					return;
				}
				// The initiating organisation (position "0") is taken as manager once and kept
				// across reloads. If no row has position "0", manage_id stays 0, and pass and
				// refuse send 0 as manage_org_id.
				if (((UnionMemberManageUI) getActivity()).manage_id == 0)
					for (int i = 0; i < list.size(); i++) {
						UnionMemberInfo.OrgAllianceToList orgAllianceInfo = list
								.get(i);
						if ("0".equals(orgAllianceInfo.org_alliance_position)) {
							((UnionMemberManageUI) getActivity()).manage_id = orgAllianceInfo.org_id;
							break;
						}

					}
				// The adapter wraps the fragment's own list, so after the first load a notify is
				// enough.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				} else {
					adapter = new UnionMemberAdapter(list, getActivity());
					listView.setAdapter(adapter);
				}
			}

			// One row per member organisation. Position "0" is the initiator and has no actions.
			// Position "2" with states "1" is an applicant and gets agree and refuse. Any other
			// "2" row can be kicked.
			class UnionMemberAdapter extends
					ListViewBaseAdapter<UnionMemberInfo.OrgAllianceToList> {

				public UnionMemberAdapter(
						List<UnionMemberInfo.OrgAllianceToList> list, Context mContext) {
					super(list, mContext);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup arg2) {
					Holder holder = null;
					if (convertView == null) {
						// Rows are recycled, so each branch below sets both buttons' visibility
						// and listeners again.
						holder = new Holder();
						convertView = View.inflate(mContext, R.layout.orgunion_item,
								null);
						holder.manage = (TextView) convertView.findViewById(R.id.manage);
						holder.refuse = (TextView) convertView.findViewById(R.id.refuse);
						holder.org = (TextView) convertView.findViewById(R.id.union);
						holder.role = (TextView) convertView.findViewById(R.id.create_org);
						holder.local = (TextView) convertView.findViewById(R.id.area);
						holder.time = (TextView) convertView.findViewById(R.id.create_time);
						// Member rows have no existence time, so that field is hidden.
						convertView.findViewById(R.id.exist_time).setVisibility(
								View.INVISIBLE);
						convertView.setTag(holder);
					} else {
						holder = (Holder) convertView.getTag();
					}

					final UnionMemberInfo.OrgAllianceToList memberInfo = list.get(position);

					holder.org.setText(memberInfo.alliance_org_name);
					if ("0".equals(memberInfo.org_alliance_position)) {
						holder.role.setText("机构类型：发起机构");
						holder.manage.setVisibility(View.INVISIBLE);
						holder.refuse.setVisibility(View.INVISIBLE);
					} else if ("2".equals(memberInfo.org_alliance_position)) {
						if ("1".equals(memberInfo.states)) {//申请中，可以通过审核
							holder.refuse.setVisibility(View.VISIBLE);
							holder.manage.setVisibility(View.VISIBLE);
							holder.manage.setText("同意");
							holder.refuse.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle("拒绝原因");
									View view = View.inflate(mContext, R.layout.edittext, null);
									final EditText editText = (EditText) view.findViewById(R.id.et);
									builder.setView(view);
									builder.setNegativeButton("取消", null);
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											refuse(editText.getText().toString(), memberInfo);
										}
									});
									builder.show();
								}
							});
							holder.manage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle("提示");
									builder.setMessage("确定同意吗");
									builder.setNegativeButton("取消", null);
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											pass(memberInfo);
										}
									});
									builder.show();
								}
							});

						} else {
							holder.refuse.setVisibility(View.INVISIBLE);
							holder.manage.setVisibility(View.VISIBLE);
							holder.manage.setText("踢出");
							holder.manage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle("提示");
									builder.setMessage("您确定要将" + memberInfo.alliance_org_name + "从联盟中踢出吗?");
									builder.setNegativeButton("取消", null);
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The kick request sends the row's id as the alliance
											// id and its org_id as the member to remove.
											RequestParams params = new RequestParams();
											params.put("orgAlliance.alliance_id", memberInfo.id);
											params.put("orgAlliance.org_id", memberInfo.org_id);
											SokeApi.loadData("deleteOrgAllianceMember.html", params, new AsyncHttpResponseHandler() {

												@Override
												public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
													try {
														if (Utils.isOK(arg2)) {
															reLoad();
														} else {
															ToastUtils.show("操作失败");
														}
													} catch (Exception e) {
														e.printStackTrace();
														ToastUtils.show("数据异常");
													}
												}

												@Override
												public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
													ToastUtils.show("网络异常");
												}
											});
										}
									});
									builder.show();
								}
							});
						}
						holder.role.setText("机构类型：成员机构");
					}
					// In view-only mode ("show" extra) the manage button is hidden after the
					// branches above have set it.
					if (getActivity().getIntent().getBooleanExtra("show", false)) {
						holder.manage.setVisibility(View.GONE);
					}
					// Only the date part before "T" is shown, e.g. "yyyy-MM-ddThh:mm:ss" becomes
					// "yyyy-MM-dd".
					holder.time.setText("创建时间：" + memberInfo.create_time.split("T")[0]);
					holder.local.setText("所在地：" + memberInfo.org_province + memberInfo.org_city + memberInfo.org_town);
					return convertView;
				}

				/**
				 * Approves an applicant. The manager comes from manage_id, so it depends on a row
				 * with position "0" having been loaded first. On success the list is reloaded.
				 */
				protected void pass(final UnionMemberInfo.OrgAllianceToList memberInfo) {
					RequestParams params = new RequestParams();
					params.put("allianceId", memberInfo.id);
					params.put("manage_org_id", ((UnionMemberManageUI) getActivity()).manage_id);
					params.put("apply_org_id", memberInfo.org_id);
					SokeApi.loadData("commitForJoinOrgAllianceInOrgAlliance", params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {

								if (Utils.isOK(arg2)) {
									reLoad();
								} else {
									ToastUtils.show("操作失败");
								}
							} catch (Exception e) {
								ToastUtils.show("操作失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络异常");
						}
					});
				}

				/**
				 * Rejects an applicant with the typed reason. An empty reason is sent as it is.
				 */
				protected void refuse(String msg, final UnionMemberInfo.OrgAllianceToList memberInfo) {
					RequestParams params = new RequestParams();
					params.put("allianceId", memberInfo.id);
					params.put("manage_org_id", ((UnionMemberManageUI) getActivity()).manage_id);
					params.put("apply_org_id", memberInfo.org_id);
					params.put("message_content", msg);
					SokeApi.loadData("refuseForJoinOrgAllianceInOrgAlliance", params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
							try {

								if (Utils.isOK(arg2)) {
									reLoad();
								} else {
									ToastUtils.show("操作失败");
								}
							} catch (Exception e) {
								ToastUtils.show("操作失败");
							}
						}

						@Override
						public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
							ToastUtils.show("网络异常");
						}
					});
				}

				class Holder {
					TextView org, role, time, local, refuse, manage;
				}
			}

	}

	/**
	 * Only the back id is handled; other clicks do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		}
	}
}
