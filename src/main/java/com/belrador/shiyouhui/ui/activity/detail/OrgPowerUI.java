/*
 * Shows the organisations the user manages, one row each, with buttons for the permissions the
 * user holds there, and sends a tap on a button to the matching management screen. Loading runs in
 * a fixed order: initBarTint calls getRoles, whose success handler stores the full role catalogue
 * in roleList and only then calls getMyManageOrgs. That method appends the organisations to list
 * and builds the adapter. MyAdapter reads roleList for every row, so the adapter must not exist
 * before the catalogue has been parsed. Clicks on title-bar views reach onClick, which finishes on
 * the back id or shows a dialog describing each permission on the right-button id.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.OrgRoleList;
import com.belrador.shiyouhui.bean.OrgRoleList.Results.UserRoleOrgTo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo;
import com.belrador.shiyouhui.bean.OrgnazitionInfo.OrgInfoToList;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.ReportUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 机构权限
 */
public class OrgPowerUI extends BaseActivity implements View.OnClickListener {
	/**
	 * Backing data for the adapter; filled only by getMyManageOrgs and shared by reference with
	 * MyAdapter.
	 */
	private List<OrgInfoToList> list = new ArrayList<>();
	private MyAdapter adapter;
	private ListView listView;
	/**
	 * Catalogue of every role, set by getRoles; getView reads it on every row, so it must be set
	 * before the adapter is attached.
	 */
	private OrgRoleList roleList;

	@Override
	public int getLayoutId() {
		return R.layout.org_power_ui;
	}

	/**
	 * First request of the load chain; the organisation list is requested only after this one
	 * parses, so a failure here leaves the list empty.
	 */
	protected void getRoles() {
		SokeApi.loadData("getOrgRoles", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int head, Header[] heads, byte[] bytes) {
				try {
					// A parse failure, or an exception thrown synchronously inside
					// getMyManageOrgs, lands in the catch and shows the same toast.
					roleList = GsonUtils.fromJson(bytes,
							OrgRoleList.class);
					getMyManageOrgs();
				} catch (Exception e) {
					ToastUtils.show("获取权限列表失败");
				}

			}

			@Override
			public void onFailure(int head, Header[] heads, byte[] bytes,
					Throwable throwable) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	protected void initBarTint() {
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// Assigned before getRoles runs, because the success handler of getMyManageOrgs sets the
		// adapter on it.
		listView = (ListView) findViewById(R.id.list);
		((TextView) title_bar.getChildAt(0)).setText("权限");
		// Child 2 of the title bar is shown and routed to this activity's onClick; child 1 gets an
		// icon background instead of text and the same listener.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("");
		((TextView) title_bar.getChildAt(1))
				.setBackground(getResources().getDrawable(R.drawable.icon_info_tip));
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);
		// Called last so that the title bar and listView are already set up when the responses
		// arrive.
		getRoles();
	}

	class MyAdapter extends ListViewBaseAdapter<OrgInfoToList> {

		public MyAdapter(List<OrgInfoToList> list, Context context) {
			super(list, context);
		}

		/**
		 * Binds one organisation: fills up to ten label slots with role names from roleList and
		 * hides the unused slots.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Standard holder reuse: views are looked up once per inflated row and cached in the
			// tag.
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.org_power_item,
						null);
				holder.org_name = (TextView) convertView
						.findViewById(R.id.org_name);
				holder.power1 = (TextView) convertView
						.findViewById(R.id.power1);
				holder.power2 = (TextView) convertView
						.findViewById(R.id.power2);
				holder.power3 = (TextView) convertView
						.findViewById(R.id.power3);
				holder.power4 = (TextView) convertView
						.findViewById(R.id.power4);
				holder.power5 = (TextView) convertView
						.findViewById(R.id.power5);
				holder.power6 = (TextView) convertView
						.findViewById(R.id.power6);
				holder.power7 = (TextView) convertView
						.findViewById(R.id.power7);
				holder.power8 = (TextView) convertView
						.findViewById(R.id.power8);
				holder.power9 = (TextView) convertView
						.findViewById(R.id.power9);
				holder.power10 = (TextView) convertView
						.findViewById(R.id.power10);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Rebuilt on every bind so the list holds exactly the ten slots in order; without the
			// clear, a recycled holder would keep growing.
			holder.textViews.clear();
			holder.textViews.add(holder.power1);
			holder.textViews.add(holder.power2);
			holder.textViews.add(holder.power3);
			holder.textViews.add(holder.power4);
			holder.textViews.add(holder.power5);
			holder.textViews.add(holder.power6);
			holder.textViews.add(holder.power7);
			holder.textViews.add(holder.power8);
			holder.textViews.add(holder.power9);
			holder.textViews.add(holder.power10);
			final OrgInfoToList infoToList = list.get(position);
			holder.org_name.setText(infoToList.org_name);
			// roleIds is a comma-separated id string, so "1,3" becomes ["1","3"]; an empty string
			// yields [""], which matches no role and leaves count at 0.
			String[] roleIds = infoToList.roleIds.split(",");
			List<String> powers = new ArrayList<>();
			for (int i = 0; i < roleIds.length; i++) {
				powers.add(roleIds[i]);
			}
			int count = 0;
			// A row whose ids include "5" shows all ten slots and labels them with the catalogue
			// names in catalogue order, whatever its other ids are.
			if (powers.contains("5")) {
				((ViewGroup) convertView).getChildAt(2).setVisibility(
						View.VISIBLE);
				holder.power1.setVisibility(View.VISIBLE);
				holder.power2.setVisibility(View.VISIBLE);
				holder.power3.setVisibility(View.VISIBLE);
				holder.power4.setVisibility(View.VISIBLE);
				holder.power5.setVisibility(View.VISIBLE);
				holder.power6.setVisibility(View.VISIBLE);
				holder.power7.setVisibility(View.VISIBLE);
				holder.power8.setVisibility(View.VISIBLE);
				holder.power9.setVisibility(View.VISIBLE);
				holder.power10.setVisibility(View.VISIBLE);
				for (int i = 0; i < roleList.results.UserRoleOrgTo.size(); i++) {
					UserRoleOrgTo roleOrgTo = roleList.results.UserRoleOrgTo
							.get(i);
					TextView textView = holder.textViews.get(i);
					textView.setText(roleOrgTo.roleName);
				}
			} else {
				// a recycled row may still hold views hidden for another organisation
				((ViewGroup) convertView).getChildAt(2).setVisibility(
						View.VISIBLE);
				for (TextView textView : holder.textViews) {
					textView.setVisibility(View.VISIBLE);
				}
				// Matching roles are packed from the first slot onward in catalogue order, not in
				// roleIds order; count is the next free slot and ends as the number of matches.
				for (int i = 0; i < roleList.results.UserRoleOrgTo.size(); i++) {
					UserRoleOrgTo roleOrgTo = roleList.results.UserRoleOrgTo
							.get(i);
					if (powers.contains("" + roleOrgTo.role_id)) {
						TextView textView = holder.textViews.get(count);
						textView.setText(roleOrgTo.roleName);
						count++;
					}
				}
				// With fewer than six labels filled, the row's third child is collapsed with GONE,
				// so it takes no space.
				if (count < 6) {
					((ViewGroup) convertView).getChildAt(2).setVisibility(
							View.GONE);
				}
				// Hides the slots from the end; e.g. a catalogue of 10 roles and roleIds "1,3"
				// matching two of them gives count 2, so slots 10 down to 3 become INVISIBLE and
				// only power1 and power2 stay visible.
				for (int i = 0; i < roleList.results.UserRoleOrgTo.size()
						- count; i++) {
					holder.textViews.get(holder.textViews.size() - 1 - i)
							.setVisibility(View.INVISIBLE);
				}
			}
			// Listeners are set again on every bind so that they capture this row's infoToList; a
			// recycled row would otherwise still open the previous organisation.
			holder.power1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power7.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power8.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power9.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			holder.power10.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dealOnClick(infoToList, ((TextView) v).getText().toString());
				}
			});
			return convertView;
		}

		/**
		 * Chooses the screen by the tapped slot's visible text, which comes from roleName in the
		 * server catalogue, so only an exact match with one of these labels does anything; any
		 * other text is ignored.
		 */
		protected void dealOnClick(OrgInfoToList infoToList, String name) {
			TLog.log("机构："+infoToList.org_name);
			if ("报表".equals(name)) {
				// Opens the report screen without passing any organisation id.
				goToOtherActivity(ReportUI.class);
			}
            else if ("日志".equals(name)) {
                Intent intent = new Intent(OrgPowerUI.this, OrgJournalManageUI.class);
                // Only this branch and the five OrgManagerUI branches pass the row's organisation;
                // the activity and union branches pass just a to_manage flag.
                intent.putExtra("org_id", infoToList.id);
                startActivity(intent);
            } else if ("活动".equals(name)) {
                Intent intent = new Intent(OrgPowerUI.this, MyActivitiesUI.class);
                intent.putExtra("to_manage", true);
                startActivity(intent);
            } else if ("资源".equals(name)) {
                // This label only shows a toast and opens nothing.
                ToastUtils.show("该功能即将开放");
            } else if ("成员管理".equals(name)) {
				// Five labels start OrgManagerUI with identical extras, so the screen receives the
				// organisation's id, role ids, name and creator, but not which label was tapped.
				Intent intent = new Intent(OrgPowerUI.this, OrgManagerUI.class);
				intent.putExtra("orgid", infoToList.id);
				intent.putExtra("roles", infoToList.roleIds);
				intent.putExtra("org_name", infoToList.org_name);
				intent.putExtra("creater", infoToList.user_stag);
				intent.putExtra("manage", true);
				// auth is true only when the organisation's state equals 3.
				intent.putExtra("auth", infoToList.state == 3);
				startActivity(intent);
			} else if ("子机构管理".equals(name)) {
				Intent intent = new Intent(OrgPowerUI.this, OrgManagerUI.class);
				intent.putExtra("orgid", infoToList.id);
				intent.putExtra("roles", infoToList.roleIds);
				intent.putExtra("org_name", infoToList.org_name);
				intent.putExtra("creater", infoToList.user_stag);
				intent.putExtra("manage", true);
				intent.putExtra("auth", infoToList.state == 3);
				startActivity(intent);
			} else if ("关联机构".equals(name)) {
				Intent intent = new Intent(OrgPowerUI.this, OrgManagerUI.class);
				intent.putExtra("orgid", infoToList.id);
				intent.putExtra("roles", infoToList.roleIds);
				intent.putExtra("org_name", infoToList.org_name);
				intent.putExtra("creater", infoToList.user_stag);
				intent.putExtra("manage", true);
				intent.putExtra("auth", infoToList.state == 3);
				startActivity(intent);
			} else if ("机构账户".equals(name)) {
				Intent intent = new Intent(OrgPowerUI.this, OrgManagerUI.class);
				intent.putExtra("orgid", infoToList.id);
				intent.putExtra("roles", infoToList.roleIds);
				intent.putExtra("org_name", infoToList.org_name);
				intent.putExtra("creater", infoToList.user_stag);
				intent.putExtra("manage", true);
				intent.putExtra("auth", infoToList.state == 3);
				startActivity(intent);
			} else if ("备课组管理".equals(name)) {
				Intent intent = new Intent(OrgPowerUI.this, OrgManagerUI.class);
				intent.putExtra("orgid", infoToList.id);
				intent.putExtra("roles", infoToList.roleIds);
				intent.putExtra("org_name", infoToList.org_name);
				intent.putExtra("creater", infoToList.user_stag);
				intent.putExtra("manage", true);
				intent.putExtra("auth", infoToList.state == 3);
				startActivity(intent);
			} else if ("创建联盟".equals(name)) {
                Intent intent = new Intent(OrgPowerUI.this, OrgUnionUI.class);
                intent.putExtra("to_manage", true);
                startActivity(intent);
            }
		}

		/**
		 * Caches the row's views; textViews is refilled from power1 to power10 on each bind so
		 * slots can be reached by index.
		 */
		class Holder {
			TextView org_name;
			TextView power1;
			TextView power2;
			TextView power3;
			TextView power4;
			TextView power5;
			TextView power6;
			TextView power7;
			TextView power8;
			TextView power9;
			TextView power10;
			List<TextView> textViews = new ArrayList<>();
		}
	}

	/**
	 * Second request of the chain; runs only after roleList is set, so rows can be rendered as
	 * soon as the adapter is attached.
	 */
	private void getMyManageOrgs() {
        SokeApi.loadData("mymanageOrgInfoList.html",null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int head, Header[] heads, byte[] bytes) {
                try {
                    // Utils.isOK decides whether the body is usable before parsing; otherwise a
                    // toast is shown and the list stays empty.
                    if(Utils.isOK(bytes)){
	                    OrgnazitionInfo info = GsonUtils.fromJson(bytes,
	                            OrgnazitionInfo.class);
	                    // Rows are appended to the existing list rather than replacing it, and a
	                    // new adapter is created on each successful response.
	                    list.addAll(info.orgInfoToList);
	                    adapter = new MyAdapter(list, OrgPowerUI.this);
	                    listView.setAdapter(adapter);
                    }else{
                    	ToastUtils.show("获取信息失败");
                    }
                } catch (Exception e) {
                	ToastUtils.show("获取信息失败");
                    e.printStackTrace();
                }
                
            }

            @Override
            public void onFailure(int head, Header[] heads, byte[] bytes,
                    Throwable throwable) {
            	ToastUtils.show("网络异常");
            }
        });
    }
	
	@Override
	public void onClick(View v) {
		// Only the back id and the right-button id are handled; clicks on any other view do
		// nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bar_right_button:
            // Shows a fixed explanation of each permission label with a single button that just
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限说明");
            builder.setMessage("报表：可以“查看设定更改”本机构下相关报表的各字段显示信息\n"
                    + "日志：可以“查看屏蔽审核”所有以本机构名义发表的“公开日志”\n"
                    + "活动：能以本机构名义发起活动\n"
                    + "资源：能“删除及管理”本机构下校本资源\n"
                    + "成员管理：能对本机构成员进行管理\n"
                    + "子机构管理：能管理本机构的子机构\n"
                    + "关联机构：能管理本机构的关联机构\n"
                    + "机构账户：管理本机构下所有财务支出相关业务，个人经费帐户，审批赞助活动经费\n"
                    + "备课组管理：管理机构下备课组相关，类型评定，审稿人设定更换及删除等业务\n"
                    + "创建联盟：能以本机构名义创建联盟及相关业务");
            builder.setNegativeButton("确定", null);
            builder.show();
			break;
		}
	}
}
