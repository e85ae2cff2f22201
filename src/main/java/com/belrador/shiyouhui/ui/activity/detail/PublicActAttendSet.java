/*
 * Edits the sign-up settings of a public activity and returns them to the caller with result code
 * 1. The settings are a consultation phone, a participant limit and the list of fields each
 * participant must fill in. Extras "phone", "limit_num" and "limits" prefill the form, and the
 * required list defaults to 姓名 and 电话. A footer button adds fields through a dialog, and rows
 * beyond the first two can be deleted. Saving checks the phone with Utils.checkPhoneNumber before
 * packing the same three extras into the result.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

//设置报名
public class PublicActAttendSet extends BaseActivity implements View.OnClickListener {

	private RelativeLayout title_bar;
	private EditText act_relation;
	private EditText limit;
	private ListView limit_list;
	/**
	 * This is the list given to MyAdapter, so additions and removals here show up once the adapter
	 * is notified.
	 */
	private List<String> limits = new ArrayList<String>();
	private MyAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.public_activity_attend_set;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);

		((TextView) title_bar.getChildAt(0)).setText("报名设置");
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		((TextView) title_bar.getChildAt(1)).setText("保存");
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(this);

		act_relation = (EditText) findViewById(R.id.act_relation);
		limit = (EditText) findViewById(R.id.limit);
		limit_list = (ListView) findViewById(R.id.limit_list);
		// An empty limit field means unlimited; on save it is returned as a null "limit_num".
		limit.setHint("不限");

		limits.add("姓名");
		limits.add("电话");
		adapter = new MyAdapter(limits, this);
		limit_list.setAdapter(adapter);

		View foot = View.inflate(this, R.layout.list_add_foot, null);
		foot.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublicActAttendSet.this);
				builder.setTitle("增加必填项");
				final FrameLayout insetView = (FrameLayout) View.inflate(PublicActAttendSet.this,
						R.layout.single_line_insert, null);
				final EditText editText = (EditText) insetView.getChildAt(0);
				builder.setView(insetView);
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Names that are blank after trimming are rejected. Duplicates are
						// accepted, and the trimmed text is stored.
						if (TextUtils.isEmpty(editText.getText().toString().trim())) {
							ToastUtils.show("您未填写必填项名称");
						} else {
							limits.add(editText.getText().toString().trim());
							adapter.notifyDataSetChanged();
						}
					}
				});
				builder.show();
			}
		});

		String phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			act_relation.setText(phone);
		}

		String limit_num = getIntent().getStringExtra("limit_num");
		if (limit_num != null) {
			limit.setText(limit_num);
		}

		// A passed array replaces the defaults entirely. Its first two entries then become the
		// undeletable rows, because the adapter only checks the position.
		String[] lims = getIntent().getStringArrayExtra("limits");
		if (lims != null) {
			limits.clear();
			for (int i = 0; i < lims.length; i++) {
				limits.add(lims[i]);
			}
		}

		// The footer is attached last, after any prefilled limits are in the list.
		limit_list.addFooterView(foot);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.bar_right_button:
				// If the phone fails the check, the screen stays open and nothing is returned.
				if (!Utils.checkPhoneNumber(act_relation.getText().toString())) {
					ToastUtils.show("请填写咨询电话");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("phone", act_relation.getText().toString());
				// An empty field is sent as null, so when this result is passed back as
				// "limit_num" the field stays empty and the hint shows.
				intent.putExtra("limit_num",
						TextUtils.isEmpty(limit.getText()) ? null : limit.getText().toString());
				// toArray fills the presized array in list order, so the caller gets the fields in
				// their display order.
				String[] lims = new String[limits.size()];
				intent.putExtra("limits", limits.toArray(lims));
				setResult(1, intent);
				finish();
				break;
		}
	}

	class MyAdapter extends ListViewBaseAdapter<String> {

		public MyAdapter(List<String> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				// The row reuses pay_set_item. Child 1 of its root is restyled as the delete icon,
				// and the background is forced to white.
				convertView = View.inflate(mContext, R.layout.pay_set_item, null);
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				holder = new Holder();
				holder.limit = (TextView) convertView.findViewById(R.id.org);
				holder.delete = (TextView) ((ViewGroup) convertView).getChildAt(1);
				holder.delete.setBackgroundResource(android.R.drawable.ic_menu_delete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.limit.setText(list.get(position));

			// 前两项（姓名、电话）不可删除
			if (position < 2) {
				holder.delete.setVisibility(View.GONE);
			} else {
				holder.delete.setVisibility(View.VISIBLE);
				// A fresh listener is set on each bind so that it captures the position this row
				// is bound to now.
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("确定要删除该项吗");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes by index, and the adapter refresh re-binds the rows
								// below with their new positions.
								limits.remove(position);
								adapter.notifyDataSetChanged();
							}
						});
						builder.show();
					}
				});
			}

			return convertView;
		}

		class Holder {
			TextView limit;
			TextView delete;
		}
	}
}
