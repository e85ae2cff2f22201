/*
 * Lets the user browse group, open or personal lesson preparations of one chosen kind and pick one
 * to start a new teaching file from. type_current, set from the order_file spinner, is shared
 * state: getParams sends it as the type, showListView uses it to choose which reply list fills the
 * shared list, MyAdapter uses it to cast each row, and showAlert uses it to read the picked entry.
 * Changing the type forces a fresh load, so the list never mixes kinds of entry.
 */
package com.belrador.shiyouhui.ui.fragment.detail.teach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.PreForTeachFilesInfo;
import com.belrador.shiyouhui.ui.activity.detail.CreateTechFileUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.util.List;

/**
 * 集体备课，公开备课
 */
public class PreForTeachLesson extends BasePagerFragment {

	private PreForTeachFilesInfo info;
	private MyAdapter adapter;

	/**
	 * The spinner order fixes the type codes as 0 for group, 1 for open and 2 for personal plans;
	 * the value sent by getParams and every switch on type_current depend on this order.
	 */
	private String[] pre_types = { "集体备课", "公开备课", "个人备课教案" };
	private int type_current = 0;

	@Override
	protected String getUrl() {
		return "coordinaryProfessorInfo/findco";
	}

	@Override
	protected void addOtherSearchCondition() {
		super.addOtherSearchCondition();
		((View) order_type.getParent()).setVisibility(View.GONE);
		order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, pre_types));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// isLoadMore is cleared so that the next reply replaces the rows rather than
				// appending to them; selecting the type already current, such as index 0 at start,
				// does nothing else.
				isLoadMore = false;
				if (type_current != i) {
					type_current = i;
					reLoad();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				reLoad();
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("type", type_current);
		params.put("title", et.getText());
		params.put("page.currentPage", currentPage);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, PreForTeachFilesInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有任何备课");
		} else {// 有数据 进行刷新
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			// The reply carries one list per kind, and only the list for type_current is added;
			// for example, type 1 copies coordinaryInfoOpens.
			switch (type_current) {
			case 0:
				if (!isLoadMore)
					list.clear();
				list.addAll(info.coordinaryInfoTOs);
				break;
			case 1:
				if (!isLoadMore)
					list.clear();
				list.addAll(info.coordinaryInfoOpens);
				break;
			case 2:
				if (!isLoadMore)
					list.clear();
				list.addAll(info.coordinaryIndividualLessonplans);
				break;
			}
			// The total is recorded only on a fresh load; pages loaded later do not change it.
			if (!isLoadMore) {
				setTotal_nums(info.nums);
			}
			if (adapter != null) {
				TLog.log("info.nums=" + info.nums);
				adapter.notifyDataSetChanged();
			}
			else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				// The item listener is set once, together with the adapter, and reads type_current
				// at click time, so it follows later type changes.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// The clicked position is shifted down by one before it is used as an
						// index into list.
						showAlert(i - 1);
					}
				});
			}
		}
	}

	/**
	 * After confirmation, opens CreateTechFileUI with the type code and the chosen entry's title,
	 * id and file path. Personal plans supply these from resourceName and relativePath, the other
	 * two kinds from co_title and store_path. Cancelling does nothing.
	 */
	private void showAlert(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提示");
		builder.setMessage("确定要选择这个备课吗");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(getActivity(), CreateTechFileUI.class);
				intent.putExtra("type", type_current);
				String title = "";
				// These defaults go into the intent if type_current matches no case.
				int id = 0;
				String path = "";
				switch (type_current) {
				case 0:
					PreForTeachFilesInfo.CoordinaryInfoTOs group_co = (PreForTeachFilesInfo.CoordinaryInfoTOs) list.get(position);
					title = group_co.co_title;
					id = group_co.id;
					path = group_co.store_path;
					break;
				case 1:
					PreForTeachFilesInfo.CoordinaryInfoOpens open_co = (PreForTeachFilesInfo.CoordinaryInfoOpens) list.get(position);
					title = open_co.co_title;
					id = open_co.id;
					path = open_co.store_path;
					break;
				case 2:
					PreForTeachFilesInfo.CoordinaryIndividualLessonplans perosnal_co = (PreForTeachFilesInfo.CoordinaryIndividualLessonplans) list.get(position);
					title = perosnal_co.resourceName;
					id = perosnal_co.id;
					path = perosnal_co.relativePath;
					break;
				}
				intent.putExtra("title", title);
				intent.putExtra("pre_id", id);
				intent.putExtra("path", path);
				startActivity(intent);
			}
		});
		builder.show();
	}

	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// Only the title is used; the two info views are hidden at inflation and stay hidden
			// in recycled rows.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listview_item, null);
				holder = new Holder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.findViewById(R.id.info2).setVisibility(View.GONE);
				convertView.findViewById(R.id.info1).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Each row is cast by the current type, so list must hold only entries of that kind
			// whenever the adapter redraws.
			switch (type_current) {
			case 0:
				PreForTeachFilesInfo.CoordinaryInfoTOs group_co = (PreForTeachFilesInfo.CoordinaryInfoTOs) list.get(position);
				holder.title.setText(group_co.co_title);
				break;
			case 1:
				PreForTeachFilesInfo.CoordinaryInfoOpens open_co = (PreForTeachFilesInfo.CoordinaryInfoOpens) list.get(position);
				holder.title.setText(open_co.co_title);
				break;
			case 2:
				PreForTeachFilesInfo.CoordinaryIndividualLessonplans perosnal_co = (PreForTeachFilesInfo.CoordinaryIndividualLessonplans) list.get(position);
				holder.title.setText(perosnal_co.resourceName);
				break;
			}
			return convertView;
		}

		class Holder {
			TextView title;
		}
	}
}
