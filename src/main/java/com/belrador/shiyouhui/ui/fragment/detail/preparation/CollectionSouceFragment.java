/*
 * Shows a paged list of the user's favorite resources, filtered by grade, subject, file type and a
 * name typed into a text field. onViewCreated fetches the grade and subject lists from
 * "selectTeachingBookAllList" and fills two spinners; its success handler needs the spinners that
 * addOtherSearchCondition creates and inserts into the root layout. Each spinner change or
 * reload-button click stores the filter strings and calls the inherited reLoad, getParams turns
 * them into the request for the getUrl path, and showListView parses the reply into SourceInfo and
 * fills the inherited list. The static needReload flag, checked in onResume, and result code 1
 * from the detail screen both trigger a reload.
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

public class CollectionSouceFragment extends BasePagerFragment {

	/**
	 * Filter values sent with each request; an empty string means no filter, which is what
	 * position 0 of each spinner maps to.
	 */
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";
	private Spinner grade;
	private Spinner subject;
	/**
	 * Index 0 of each option array is a placeholder label, so spinner position i maps directly to
	 * array element i.
	 */
	private String[] grades;
	private String[] subjects;
	private SourceListAdapter adapter;
	private SourceInfo soueceInfo;
	private TextView other_reload;
	private String path = "selectFavoriteResourceList";
	/**
	 * Sort field sent as page.order_filed in every request.
	 */
	String file = "m.create_time";
	private EditText res_name;
	private Spinner document;
	private String[] documents;
	/**
	 * Static flag that other screens can set; onResume clears it before reloading, so each set
	 * causes only one reload.
	 */
	public static boolean needReload = false;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getMaterialAllInfo();
	}

	public void getMaterialAllInfo() {
		SokeApi.loadData("selectTeachingBookAllList", null,
				new AsyncHttpResponseHandler() {
					// A failed request is ignored, so the spinners keep their single-placeholder
					// defaults.
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] resp) {
						try {
							if (Utils.isOK(resp)) {
								MaterialAllInfo materialAllInfo = GsonUtils
										.fromJson(resp, MaterialAllInfo.class);

								// The array is one longer than the server list to make room for
								// the placeholder; with 3 grades it has length 4, and the loop
								// copies get(0..2) into indexes 1..3.
								grades = new String[materialAllInfo.teachingBookGrades
										.size() + 1];
								grades[0] = "年级";
								for (int i = 0; i < grades.length - 1; i++) {
									grades[i + 1] = materialAllInfo.teachingBookGrades
											.get(i).grade;
								}
								subjects = new String[materialAllInfo.teachingBookSubjects
										.size() + 1];
								subjects[0] = "学科";
								for (int i = 0; i < subjects.length - 1; i++) {
									subjects[i + 1] = materialAllInfo.teachingBookSubjects
											.get(i).subject;
								}

								// Swapping in new adapters replaces the placeholder-only options;
								// any exception here, such as a null list in the reply, is only
								// printed.
								grade.setAdapter(new ArrayAdapter(
										getActivity(),
										R.layout.textview_normal, grades));
								subject.setAdapter(new ArrayAdapter(
										getActivity(),
										R.layout.textview_normal, subjects));

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	protected void addOtherSearchCondition() {
		// Hides the inherited sort control because this screen sorts by the fixed field in file.
		sort.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
				R.layout.my_pregroup_sort, null);
		grade = (Spinner) layout.findViewById(R.id.grade);
		subject = (Spinner) layout.findViewById(R.id.subject);
		document = (Spinner) layout.findViewById(R.id.document);
		res_name = (EditText) layout.findViewById(R.id.groupName);
		res_name.setHint("资源名称");
		// 默认数据
		grades = new String[] { "年级" };
		subjects = new String[] { "学科" };
		String[] fileTypes = getActivity().getResources().getStringArray(
				R.array.file_type);
		// File types come from the file_type resource array with the placeholder in front; 4 types
		// give 5 entries.
		documents = new String[fileTypes.length + 1];
		documents[0] = "类型";
		for (int i = 0; i < documents.length - 1; i++) {
			documents[i + 1] = fileTypes[i];
		}

		grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Position 0 clears the grade filter, and every selection reloads the list at
				// once.
				if (arg2 == 0) {
					page_grade = "";
				} else {
					page_grade = grades[arg2];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				if (arg2 == 0) {
					page_subject = "";
				} else {
					page_subject = subjects[arg2];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				if (arg2 == 0) {
					page_document = "";
				} else {
					page_document = documents[arg2];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		grade.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, grades));
		subject.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, subjects));
		document.setAdapter(new ArrayAdapter(getActivity(),
				R.layout.textview_normal, documents));

		other_reload = (TextView) layout.findViewById(R.id.reload);
		other_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Re-reads all three spinner positions and the name field, so the request reflects
				// the current widgets even if a selection callback was missed.
				if (grade.getSelectedItemPosition() == 0) {
					page_grade = "";
				} else {
					page_grade = grades[grade.getSelectedItemPosition()];
				}

				if (subject.getSelectedItemPosition() == 0) {
					page_subject = "";
				} else {
					page_subject = subjects[subject.getSelectedItemPosition()];
				}
				if (document.getSelectedItemPosition() == 0) {
					page_document = "";
				} else {
					page_document = documents[document.getSelectedItemPosition()];
				}

				page_groupName = res_name.getText().toString();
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
		params.put("page.doc_type", page_document);
		params.put("page.grade", page_grade);
		params.put("page.subject", page_subject);
		// The name filter is read straight from the text field each time the request is built.
		params.put("page.defaultString", res_name.getText().toString());
		return params;
	}

	@Override
	public void onResume() {
		// The flag is checked before super.onResume, so the reload starts first.
		if (CollectionSouceFragment.needReload) {
			CollectionSouceFragment.needReload = false;
			reLoad();
		}
		super.onResume();
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		// The refresh indicator is stopped first so it also ends when parsing fails and the method
		// returns early.
		listView.onRefreshComplete();
		try {
			soueceInfo = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load replaces the rows, while a load-more appends to them.
		if (!isLoadMore) {// 不是加载则清空数据
			list.clear();
		}
		// A count of zero shows the empty view with its message instead of the list.
		if (soueceInfo.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			list.addAll(soueceInfo.resources);
			setTotal_nums(soueceInfo.nums);
			// The adapter and click listener are created only once; later loads just notify it and
			// clear the load-more flag.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new SourceListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(),
									SourcesDetailUI.class);
							// The clicked row maps to list element position - 1, so position 1
							// opens the first resource; the detail screen is told it came from
							// favorites.
							intent.putExtra("itemInfo",
									(ResourceList) list.get(position - 1));
							intent.putExtra("myCollect", true);
							startActivityForResult(intent, 1);
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from any started screen reloads the list; the request code is not
		// checked.
		if (resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
