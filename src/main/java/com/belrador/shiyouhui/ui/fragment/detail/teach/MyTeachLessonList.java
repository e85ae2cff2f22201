/*
 * Shows the user's personal lesson plans with title search and grade and subject filters, and lets
 * each entry be opened or deleted. addOtherSearchCondition sets up the filter spinners and starts
 * getMaterialAllInfo, which replaces the placeholder grades and subjects arrays and their spinner
 * adapters once the server answers. getParams reads those arrays by selected position, so arrays
 * and adapters must stay in step. showListView fills the shared list, MyAdapter draws each row,
 * and onActivityResult reloads after an edited draft comes back.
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

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.TeachLessonListInfo;
import com.belrador.shiyouhui.ui.activity.detail.CreateTechFileUI;
import com.belrador.shiyouhui.ui.activity.detail.TeachFilesDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

/**
 * 个人备课教案列表
 */
public class MyTeachLessonList extends BasePagerFragment {

	private TeachLessonListInfo info;
	private MyAdapter adapter;
	/**
	 * Until getMaterialAllInfo succeeds, each filter holds only the "全部" entry at index 0, which
	 * getParams treats as no filter.
	 */
	private String[] grades = { "全部" };
	private String[] subjects = { "全部" };

	@Override
	protected String getUrl() {
		return "coordinaryProfessorInfo/findAll";
	}

	@Override
	protected void addOtherSearchCondition() {
		super.addOtherSearchCondition();
		getMaterialAllInfo();
		et.setHint("标题");
		order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
		order_file.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every grade selection starts a fresh load with the new filter.
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		order_type.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
		order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
	}

	/**
	 * Fetches all teaching-book grades and subjects and rebuilds both filter arrays with "全部" kept
	 * at index 0, so array index n+1 holds server entry n. For example, two grades give an array
	 * of length 3, with grades[1] and grades[2] taken from list entries 0 and 1. A reply that
	 * Utils.isOK rejects, a parse error or a network failure leaves the old arrays in place.
	 */
	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						grades = new String[materialAllInfo.teachingBookGrades.size() + 1];
						grades[0] = "全部";
						for (int i = 0; i < grades.length - 1; i++) {
							grades[i + 1] = materialAllInfo.teachingBookGrades.get(i).grade;
						}
						subjects = new String[materialAllInfo.teachingBookSubjects.size() + 1];
						subjects[0] = "全部";
						for (int i = 0; i < subjects.length - 1; i++) {
							subjects[i + 1] = materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						// The spinner adapters are rebuilt from the new arrays so that the
						// positions getParams reads line up with the strings it indexes.
						order_file.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
						order_type.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		params.put("defaultString", et.getText());
		// Position 0 is the "全部" entry and sends an empty grade; any other position sends the
		// matching name from grades.
		params.put("grade", order_file.getSelectedItemPosition() == 0 ? "" : grades[order_file.getSelectedItemPosition()]);
		params.put("subject", order_type.getSelectedItemPosition() == 0 ? "" : subjects[order_type.getSelectedItemPosition()]);
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			info = GsonUtils.fromJson(result, TeachLessonListInfo.class);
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
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("没有任何授课");
		} else {// 有数据 进行刷新
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			list.addAll(info.coordinaryIndividualLessonplans);
			// The total is recorded only on a fresh load; later pages keep the count from the
			// first page.
			if (!isLoadMore)
				setTotal_nums(info.nums);
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Row adapter for the lesson plans; it reads entries from the shared list by position, so list
	 * must hold CoordinaryIndividualLessonplans objects.
	 */
	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			Holder holder;
			// Row views are inflated once, with their child views cached in a Holder stored as the
			// tag; the delete button stays visible in recycled rows because it was shown at
			// inflation.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listview_item, null);
				holder = new Holder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.info1);
				holder.delete = (TextView) convertView.findViewById(R.id.button1);
				holder.state = (TextView) convertView.findViewById(R.id.info2);
				holder.delete.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final TeachLessonListInfo.CoordinaryIndividualLessonplans info = (TeachLessonListInfo.CoordinaryIndividualLessonplans) list.get(position);
			holder.title.setText("标题：" + info.coTitle);
			// A null creation time shows as empty; otherwise the T between date and time becomes a
			// space.
			holder.time.setText("时间：" + (info.createTime == null ? "" : info.createTime.replace("T", " ")));
			// addType 0 marks a saved draft and any other value a finished plan; the same test
			// picks which screen a row click opens.
			if (info.addType == 0)
				holder.state.setText("状态：保存");
			else
				holder.state.setText("状态：完成");
			// Listeners are reattached on every bind so that a recycled row acts on the entry it
			// now shows, captured as the final info.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确定要删除该授课吗");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							delete(info.id);
						}
					});
					builder.show();
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (info.addType == 0) {
						Intent intent = new Intent(mContext, CreateTechFileUI.class);
						intent.putExtra("id", info.id);
						// Drafts open the editor with request code 1, which onActivityResult
						// watches; finished plans open the detail screen with request code 2.
						startActivityForResult(intent, 1);
					} else {
						Intent intent = new Intent(mContext, TeachFilesDetailUI.class);
						intent.putExtra("id", info.id);
						startActivityForResult(intent, 2);
					}
				}
			});
			return convertView;
		}

		/**
		 * Asks the server to delete the plan by id and reloads the list when Utils.isOK accepts
		 * the reply. A rejected reply or a parse error shows a failure toast, and a network
		 * failure shows a network-error toast.
		 */
		private void delete(int id) {
			RequestParams params = new RequestParams();
			params.put("id", id);
			SokeApi.loadData("coordinaryProfessorInfo/deleteById", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try {
						if (Utils.isOK(bytes)) {
							reLoad();
						} else {
							ToastUtils.show("删除失败");
						}
					} catch (Exception e) {
						ToastUtils.show("删除失败");
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					ToastUtils.show("网络异常");
				}
			});
		}

		class Holder {
			TextView title;
			TextView time;
			TextView delete;
			TextView state;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload happens only when the editor opened for a draft (request 1) returns result 5;
		// results from the detail screen are ignored.
		if (requestCode == 1 && resultCode == 5) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
