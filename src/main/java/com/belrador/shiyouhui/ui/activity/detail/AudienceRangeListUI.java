/*
 * Edits an audience range handed in by the launching screen as the info extra. The range is either
 * a list of users (flag 1) or a list of organizations (any other flag). The entries are copied
 * into a working list and shown through MyAdapter. New picks come back from SearchPersonUI or
 * ActReportGetOrgUI and are added after a duplicate check, and a row is removed after a confirm
 * dialog. Nothing reaches the caller until the save choice in the back dialog writes the working
 * list into the same info object and returns it with result code 5 for users or 6 for
 * organizations.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.OrgListInfo;
import com.belrador.shiyouhui.bean.SharePersonInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AudienceRangeListUI extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private TextView searcher;
	private ListView listView;
	private MyAdapter adapter;

	/**
	 * Working copies edited on screen. Only the one chosen by flag is used, and it is also the
	 * list handed to MyAdapter, so edits show after notifyDataSetChanged.
	 */
	private List<SharePersonInfo.BasicUserToList> list = new ArrayList<SharePersonInfo.BasicUserToList>();
	private List<OrgListInfo.OrgInfoList> org_list = new ArrayList<OrgListInfo.OrgInfoList>();
	private SharePersonInfo persons_for_range;
	private OrgListInfo org_for_range;
	private int flag;

	@Override
	public int getLayoutId() {
		// Falls back to -1 when the extra is absent, which lands in organization mode like any
		// value other than 1.
		flag = getIntent().getIntExtra("flag", -1);
		return R.layout.act_report_get_org;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(flag == 1 ? "选择用户" : "选择机构");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		((TextView) title_bar.getChildAt(1)).setText("添加");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		searcher = (TextView) findViewById(R.id.search);
		((View) searcher.getParent()).setVisibility(View.GONE);
		// The launching intent must carry an info object of the mode's type; its entry list may be
		// null, in which case the screen starts empty.
		if (flag == 1) {
			persons_for_range = (SharePersonInfo) getIntent().getSerializableExtra("info");
			if (persons_for_range.userInfos != null)
				list.addAll(persons_for_range.userInfos);
			adapter = new MyAdapter(list, this);
		} else {
			org_for_range = (OrgListInfo) getIntent().getSerializableExtra("info");
			if (org_for_range.orgInfoList != null)
				org_list.addAll(org_for_range.orgInfoList);
			adapter = new MyAdapter(org_list, this);
		}

		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setCancelable(false);
			builder.setMessage("是否保存设置");
			// Leaving without saving drops every addition and removal, because only the working
			// lists were changed.
			builder.setNegativeButton("直接退出", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setPositiveButton("保存退出", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (flag == 1) {
						// A null list is replaced by the working list itself, while an existing
						// list is cleared and refilled so the info object keeps its own list
						// instance.
						if (persons_for_range.userInfos == null)
							persons_for_range.userInfos = list;
						else {
							persons_for_range.userInfos.clear();
							persons_for_range.userInfos.addAll(list);
						}
						Intent intent = new Intent();
						intent.putExtra("info", persons_for_range);
						setResult(5, intent);
					} else {
						if (org_for_range.orgInfoList == null)
							org_for_range.orgInfoList = org_list;
						else {
							org_for_range.orgInfoList.clear();
							org_for_range.orgInfoList.addAll(org_list);
						}
						Intent intent = new Intent();
						intent.putExtra("info", org_for_range);
						setResult(6, intent);
					}
					finish();
				}
			});
			builder.show();
			break;

		case R.id.bar_right_button:
			if (flag == 1) {
				Intent intent = new Intent(this, SearchPersonUI.class);
				intent.putExtra("listen", getIntent().getBooleanExtra("listen", false));
				// Request codes 3 and 4 route the pick back to the matching branch of
				// onActivityResult.
				startActivityForResult(intent, 3);
			} else {
				Intent intent = new Intent(this, ActReportGetOrgUI.class);
				startActivityForResult(intent, 4);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			// Only result code 2 with non-null data counts as a pick; any other result, such as a
			// cancel, leaves the list unchanged.
			if (resultCode == 2) {
				if (data != null) {
					try {
						SharePersonInfo.BasicUserToList user = (SharePersonInfo.BasicUserToList) data.getSerializableExtra("user");
						boolean flag = true;
						// Users are unique by user_stag: a match stops the scan and shows a toast
						// instead of adding. Any exception from the cast or the comparison is
						// printed and the pick is dropped.
						for (int i = 0; i < list.size(); i++) {
							if (user.user_stag.equals(list.get(i).user_stag)) {
								flag = false;
								break;
							}
						}

						if (flag) {
							list.add(user);
							adapter.notifyDataSetChanged();
						} else {
							ToastUtils.show("该用户已选择");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (requestCode == 4) {
			if (resultCode == 2) {
				if (data != null) {
					try {
						OrgListInfo.OrgInfoList org = (OrgListInfo.OrgInfoList) data.getSerializableExtra("info");
						boolean flag = true;
						// Organizations are unique by id and are checked the same way.
						for (int i = 0; i < org_list.size(); i++) {
							if (org.id == org_list.get(i).id) {
								flag = false;
								break;
							}
						}

						if (flag) {
							org_list.add(org);
							adapter.notifyDataSetChanged();
						} else {
							ToastUtils.show("该机构已选择");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared by both modes; getView reads the outer flag to cast each item as a user or an
	 * organization.
	 */
	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are inflated once and their views are cached in a ViewHolder on the tag, so
			// recycled rows skip the lookups.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listview_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.creater = (TextView) convertView.findViewById(R.id.info1);
				holder.no = (TextView) convertView.findViewById(R.id.info2);
				convertView.findViewById(R.id.resource_type).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (flag == 1) {
				SharePersonInfo.BasicUserToList infoToList = (SharePersonInfo.BasicUserToList) list.get(position);
				// Example: display_name Amy with real_name Li shows Amy(Li), and a null real_name
				// shows just Amy.
				holder.title.setText(infoToList.display_name + (infoToList.real_name == null ? "" : "(" + infoToList.real_name + ")"));
				holder.no.setText("尚课号:" + infoToList.user_stag);
				holder.creater.setVisibility(View.GONE);
			} else {
				OrgListInfo.OrgInfoList infoToList = (OrgListInfo.OrgInfoList) list.get(position);
				holder.title.setText(infoToList.org_name);
				holder.no.setText("机构编号:" + infoToList.org_no);
				holder.creater.setVisibility(View.GONE);
			}

			// A new listener is set on every bind so the captured position matches the row's
			// current item.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AudienceRangeListUI.this);
					builder.setTitle("提示");
					builder.setMessage("确定移除该项选择吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Removal uses the position captured at bind time, and the refresh
							// that follows rebinds the rows with their new positions.
							if (flag == 1)
								list.remove(position);
							else
								org_list.remove(position);
							adapter.notifyDataSetChanged();
						}
					});
					builder.show();
				}
			});

			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public TextView creater;
			public TextView no;
		}

	}

}
