/*
 * Shows a paged list of all shared resources with a filter bar of grade, subject and file-type
 * spinners plus a name box. Grade and subject choices are fetched from the server once the view
 * exists, while file types come from a string array resource. Each spinner change stores its
 * filter in a page_ field, switches path back to the plain listing and calls reLoad. The reload
 * button instead switches to the search endpoint and sets isSearch. getUrl and getParams read that
 * shared state, and showListView parses result into the list and opens a detail screen when an
 * item is tapped.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.detail.SourcesDetailUI;
import com.belrador.shiyouhui.ui.adapter.SourceListAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

/**
 * 所有资源模块的Fragment，有多种查询条件
 */
public class AllSourceFragment extends BasePagerFragment {
	private SourceListAdapter adapter;
	private Spinner grade, subject, document;
	private EditText res_name;
	/**
	 * Spinner contents. Index 0 always holds a placeholder label, so item i of the server or
	 * resource data sits at index i + 1.
	 */
	private String[] grades, subjects, documents;
	private SourceInfo soueceInfo; // 返回数据的jsonBean类
	/**
	 * Current filter values. An empty string means no filter and is set whenever the placeholder
	 * at position 0 is chosen.
	 */
	private String page_grade = "", page_subject = "", page_document = "", page_groupName = "";
	/**
	 * Endpoint returned by getUrl: the filtered listing, or keyword search after the reload button
	 * is pressed.
	 */
	private String path = "getAllResource.html";
	/**
	 * Sort field, sent as page.order_filed only in search mode.
	 */
	String file = "m.create_time";
	/**
	 * When true, getParams sends the keyword and order fields instead of the grade, subject and
	 * document filters.
	 */
	private boolean isSearch = false;// 条件查询标示
	private TextView other_reload; // 特有的reload按钮

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getMaterialAllInfo();
	}

	/**
	 * Nothing changes unless Utils.isOK accepts the response bytes. The grade and subject arrays
	 * are then rebuilt with the placeholder first, so three server grades give a four-element
	 * array. The spinners must already exist when the response arrives; any exception in this
	 * block, including a parse error, is caught and only printed.
	 */
	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						MaterialAllInfo info = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						grades = new String[info.teachingBookGrades.size() + 1];
						grades[0] = "年级";
						// Runs once per server item, copying item i into slot i + 1 so slot 0
						// keeps the label.
						for (int i = 0; i < grades.length - 1; i++) {
							grades[i + 1] = info.teachingBookGrades.get(i).grade;
						}
						subjects = new String[info.teachingBookSubjects.size() + 1];
						subjects[0] = "学科";
						for (int i = 0; i < subjects.length - 1; i++) {
							subjects[i + 1] = info.teachingBookSubjects.get(i).subject;
						}
						grade.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
						subject.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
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

	/**
	 * Hides the inherited sort control and inserts the filter bar as the second child of rootView.
	 * Each array starts with only its placeholder, so the spinners work before getMaterialAllInfo
	 * returns.
	 */
	@Override
	protected void addOtherSearchCondition() {

		sort.setVisibility(View.GONE);

		LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);
		grade = (Spinner) view.findViewById(R.id.grade);
		subject = (Spinner) view.findViewById(R.id.subject);
		document = (Spinner) view.findViewById(R.id.document);
		res_name = (EditText) view.findViewById(R.id.groupName);
		res_name.setHint("资源名称");
		grades = new String[] { "年级" };
		subjects = new String[] { "学科" };
		// 文件类型
		String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
		// One extra slot holds the placeholder, and resource type i lands at index i + 1.
		documents = new String[fileTypes.length + 1];
		documents[0] = "类型";
		for (int i = 0; i < documents.length - 1; i++) {
			documents[i + 1] = fileTypes[i];
		}

		// Position 0 clears the grade filter, and any other position takes its text from grades.
		// Every spinner selection also leaves search mode.
		grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				isSearch = false;
				if (position == 0) {
					page_grade = "";
				} else
					page_grade = grades[position];
				path = "getAllResource.html";
				reLoad();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					page_subject = "";
				} else
					page_subject = subjects[position];
				path = "getAllResource.html";
				isSearch = false;
				reLoad();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				isSearch = false;
				if (position == 0) {
					page_document = "";
				} else
					page_document = documents[position];
				path = "getAllResource.html";
				reLoad();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		grade.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
		subject.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
		document.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, documents));
		other_reload = (TextView) view.findViewById(R.id.reload);
		// Reads all three spinners and the name box at once, then switches to the search endpoint.
		// In search mode, getParams sends only the typed name, the sort field and the order, not
		// the spinner values.
		other_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (grade.getSelectedItemPosition() == 0)
					page_grade = "";
				else
					page_grade = grades[grade.getSelectedItemPosition()];

				if (subject.getSelectedItemPosition() == 0)
					page_subject = "";
				else
					page_subject = subjects[subject.getSelectedItemPosition()];

				if (document.getSelectedItemPosition() == 0)
					page_document = "";
				else
					page_document = documents[document.getSelectedItemPosition()];
				page_groupName = res_name.getText().toString();
				path = "getSearchAllResource.html";
				isSearch = true;
				reLoad();

			}
		});

		((LinearLayout) rootView).addView(view, 1);
	}

	/**
	 * Always sends the current page; the other keys depend on isSearch. start_time and end_time
	 * are sent as empty strings.
	 */
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		if (isSearch) {
			params.put("page.order_filed", file);
			params.put("end_time", "");
			params.put("start_time", "");
			params.put("defaultString", res_name.getText().toString());
			params.put("page.order_type", sort_type);
		} else {
			params.put("page.doc_type", page_document);
			params.put("page.grade", page_grade);
			params.put("page.subject", page_subject);
		}

		return params;
	}

	@Override
	protected String getUrl() {
		// 获取所有资源
		return path;
	}

	@Override
	protected void showListView() {
		// Called before parsing so it still runs when a parse error shows a toast and returns
		// early.
		listView.onRefreshComplete();

		try {
			soueceInfo = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}

		// A fresh load replaces the list, while a load-more appends the next page to it.
		if (!isLoadMore)
			list.clear();
		// nums is the total count. Zero swaps in the no-data view and leaves the list cleared or
		// as it was.
		if (soueceInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(soueceInfo.resourceList);
			setTotal_nums(soueceInfo.nums);
			// The adapter and click listener are created once, on the first non-empty result, and
			// reused afterwards. isLoadMore is reset only on the reuse path.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore)
					isLoadMore = false;
			} else {
				adapter = new SourceListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
						// List positions are one past the list index, so position 3 opens
						// list.get(2).
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
							intent.putExtra("itemInfo", (ResourceList) list.get(position - 1));
							intent.putExtra("needCollect", true);
							startActivityForResult(intent, 1);
						}
					}
				});
			}
		}
	}

	/**
	 * The detail screen is started with request code 1, and a result code of 1 from it reloads the
	 * list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
