/*
 * Lists publicly shared preparation records from the getAllCoordinaryOpen endpoint as a paged
 * list, filtered by document category and group name. addOtherSearchCondition swaps the inherited
 * sort control for a filter row. That row's reload button copies the spinner choice and typed
 * group name into page_document and page_groupName, then calls reLoad. getParams sends those
 * fields with the current page, sort order and the inherited search box text. showListView parses
 * the reply and either shows the empty view or appends rows, building the adapter and its click
 * handler the first time rows arrive.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.PublicPreperationInfo;
import com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

public class PublicPreparation extends
		BasePagerFragment{
	private String path = "getAllCoordinaryOpen";
	/**
	 * Sort column sent as page.order_filed; nothing in this class changes it from create_time.
	 */
	String file = "create_time";
	private PublicPreperationInfo myPreparationInfo;
	private PreparationInfoAdapter adapter;
	private Spinner grade, subject, document;
	private TextView reload;
	/**
	 * The grade and subject spinners are hidden and never read here, so page_grade and
	 * page_subject stay empty in every request.
	 */
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";
	/**
	 * Spinner labels: slot 0 is the placeholder, so spinner position i maps to documents[i], e.g.
	 * position 2 gives "教案".
	 */
	private String[] documents;

	

	private EditText groupName;

	@Override
	protected String getUrl() {
		return path;
	}
	
	

	@SuppressLint("NewApi")
	@Override
	protected void addOtherSearchCondition() {
		// The inherited sort control is hidden because this screen always sorts by create_time.
		sort.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
				R.layout.my_pregroup_sort, null);
		grade = (Spinner) layout.findViewById(R.id.grade);
		subject = (Spinner) layout.findViewById(R.id.subject);
		grade.setVisibility(View.GONE);
		subject.setVisibility(View.GONE);
		document = (Spinner) layout.findViewById(R.id.document);
		// 设置左右margin
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) document
				.getLayoutParams();
		// A 4dp horizontal margin, converted to pixels for the current screen density, on each
		// side of the document spinner.
		layoutParams.setMargins(Utils.dip2px(getActivity(), 4), 0, Utils.dip2px(getActivity(), 4), 0);
		document.setLayoutParams(layoutParams);

		groupName = (EditText) layout.findViewById(R.id.groupName);
		String[] preparationTypes = { "导学案", "教案", "教学设计" };
		// Slot 0 holds the placeholder label, so spinner position i maps to documents[i] and
		// preparationTypes[i - 1].
		documents = new String[preparationTypes.length + 1];
		documents[0] = "文档类别";
		for (int i = 0; i < documents.length - 1; i++) {
			documents[i + 1] = preparationTypes[i];
		}
		document.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.textview_normal, documents));
		reload = (TextView) layout.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The placeholder at position 0 sends an empty documentType instead of its own
				// label.
				if (document.getSelectedItemPosition() == 0) {
					page_document = "";
				} else {
					page_document = documents[document
							.getSelectedItemPosition()];
				}
				// The group name is captured only here, so typing without pressing reload leaves
				// the query unchanged.
				page_groupName = groupName.getText().toString();
				reLoad();

			}
		});
		((LinearLayout) rootView).addView(layout, 1);

	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.order_filed", file);
		params.put("end_time", "");
		params.put("page.currentPage", currentPage);
		params.put("start_time", "");
		params.put("page.order_type", sort_type);
		params.put("page.grade", page_grade);
		params.put("page.subject", page_subject);
		params.put("documentType", page_document);
		params.put("page.groupName", page_groupName);
		// Read live at request time, unlike groupName, which only updates on the reload click.
		params.put("defaultString", et.getText().toString());
		return params;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		// On a parse failure the method returns before touching list, so the rows already shown
		// stay visible.
		try {
			myPreparationInfo = GsonUtils.fromJson(result,
					PublicPreperationInfo.class);
		} catch (Exception e) {
			ToastUtils.show( "数据异常");
			return;
		}
		// A fresh load replaces the rows, while a load-more appends to them.
		if (!isLoadMore) {
			list.clear();

		}
		// When a load-more returns nums 0, earlier rows remain in list but the list view is
		// hidden.
		if (myPreparationInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您当前没有任何备课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(myPreparationInfo.nums);
			list.addAll(myPreparationInfo.coordinaryInfoOpenList);
			// The adapter and click listener are created once and afterwards only notified of
			// changes.
			if (adapter != null) {
				TLog.log("List=" + myPreparationInfo.coordinaryInfoOpenList.size());
				adapter.notifyDataSetChanged();
			} else {
				adapter = new PreparationInfoAdapter(list, getActivity());
				adapter.flag = true;
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// List positions are one ahead of list indices, so the tapped row maps to
						// list.get(position - 1).
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(),
									PublicPreparationDetailUI.class);
							intent.putExtra(
									"itemInfo",
									(CoordinaryInfoTOList) list.get(position - 1));
							PublicPreparation.this.startActivityForResult(
									intent, 1);
						}
					}

				});
			}
			// The load-more flag is cleared only after a non-empty result.
			if (isLoadMore) {
				isLoadMore = false;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the detail screen refreshes the list.
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
