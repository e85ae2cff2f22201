/*
 * Lists the user's own preparation documents from "getMyOrderPreparation.html", filtered by
 * document category and title. addOtherSearchCondition reuses the my_pregroup_sort row but hides
 * its grade and subject spinners, so page_grade and page_subject stay empty yet are still sent.
 * The reload button copies the category and title into the page_* fields and reloads. getParams
 * sends those stored values, so typed text takes effect only after reload is pressed. showListView
 * parses PreparationInfo, and a clicked item opens a preview or a detail screen depending on its
 * state.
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
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

public class MyPreparation extends BasePagerFragment<CoordinaryInfoTOList> {

	private String path = "getMyOrderPreparation.html";
	String file = "create_time";
	private PreparationInfoAdapter adapter;
	private PreparationInfo myPreparationInfo;
	private EditText groupName;
	private Spinner grade;
	private Spinner document;
	private Spinner subject;
	private String[] documents;
	private TextView reload;
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";

	
	@Override
	protected String getUrl() {
		return path;
	}

	

	@SuppressLint("NewApi")
	@Override
	protected void addOtherSearchCondition() {
		sort.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);
		grade = (Spinner) layout.findViewById(R.id.grade);
		subject = (Spinner) layout.findViewById(R.id.subject);
		grade.setVisibility(View.GONE);
		subject.setVisibility(View.GONE);
		document = (Spinner) layout.findViewById(R.id.document);
		// Sets equal left and right margins of 4, passed through Utils.dip2px, on the category
		// spinner, which stands alone once grade and subject are hidden.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) document
				.getLayoutParams();
		layoutParams.setMargins(Utils.dip2px(getActivity(), 4), 0,
				Utils.dip2px(getActivity(), 4), 0);
		document.setLayoutParams(layoutParams);
		groupName = (EditText) layout.findViewById(R.id.groupName);
		groupName.setHint("标题");
		String[] preparationTypes = { "导学案", "教案", "教学设计" };
		// Puts the placeholder at index 0, followed by the three fixed categories, so documents
		// has 4 entries and position 2 sends the second category.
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
				// Resets path to the default endpoint before reloading.
				path = "getMyOrderPreparation.html";
				if (document.getSelectedItemPosition() == 0) {
					page_document = "";
				} else {
					page_document = documents[document
							.getSelectedItemPosition()];
				}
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
		params.put("page.documentType", page_document);
		// Sends the title stored at the last reload press, not the live text in groupName.
		params.put("defaultString", page_groupName);
		return params;
	}

	@Override
	protected void showListView() {
		// On a parse failure it only shows a toast and returns, leaving the list and views as they
		// were.
		listView.onRefreshComplete();
		try {

			myPreparationInfo = GsonUtils.fromJson(result,
					PreparationInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load replaces the list; a load-more appends to it.
		if (!isLoadMore) {
			list.clear();
		}
		if (myPreparationInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("您当前没有任何备课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(myPreparationInfo.nums);
			list.addAll(myPreparationInfo.coordinaryInfoTOList);
			if (adapter != null) {
				TLog.log("List=" + myPreparationInfo.coordinaryInfoTOList.size());
				adapter.notifyDataSetChanged();
			} else {
				adapter = new PreparationInfoAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The position is one ahead of the list index, so position 1 maps to
						// list.get(0).
						if (position <= list.size()) {
							CoordinaryInfoTOList coordinaryInfoTOList = list
									.get(position - 1);
							// Items with state above 2 open CoorPreviewUI (state 3, for example);
							// states up to 2 open PreparationDetailUI (state 2, for example).
							if (coordinaryInfoTOList.state>2) {
								Intent intent = new Intent(getActivity(), CoorPreviewUI.class);
								intent.putExtra("id", coordinaryInfoTOList.id);
								intent.putExtra("info", coordinaryInfoTOList);
								intent.setAction("android.intent.action.VIEW");

								intent.putExtra("flag", -1);
								intent.putExtra("groupPre", true);
								MyPreparation.this.startActivityForResult(intent, 1);
							} else {
								Intent intent = new Intent(getActivity(),
										PreparationDetailUI.class);
								intent.putExtra("flag", 1);
								intent.putExtra("flag", 1);
								intent.putExtra("itemInfo", coordinaryInfoTOList);
								MyPreparation.this.startActivityForResult(intent, 1);
							}

						}

					}
				});

			}
			// Cleared on both adapter paths, so the next load replaces the list unless load-more
			// is set again.
			if (isLoadMore) {
				isLoadMore = false;
			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both screens opened from the list use request code 1, and a result code of 1 from either
		// reloads the list.
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
