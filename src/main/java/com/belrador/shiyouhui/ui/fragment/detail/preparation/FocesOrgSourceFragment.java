/*
 * Shows a paged list of resources from the endpoint in path, filtered by grade, subject, file type
 * and name, using BasePagerFragment's list fields. addOtherSearchCondition builds a filter bar of
 * three spinners, a name box and a reload button and inserts it into the root layout.
 * onViewCreated then fetches the grade and subject choices asynchronously and swaps them into the
 * spinners. Spinner selections and the reload button write the page_* fields and call reLoad, and
 * getParams turns those fields into request parameters. showListView parses each response into
 * SourceInfo, fills the shared list and opens SourcesDetailUI when an item is tapped.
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

	public class FocesOrgSourceFragment
	extends BasePagerFragment{

	/**
	 * Filter values sent by getParams; an empty string is stored whenever the placeholder entry at
	 * index 0 is selected.
	 */
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";

	/**
	 * Endpoint name returned by getUrl; nothing in this class changes it.
	 */
	private String path = "selectAttentionOrgResourceList";
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The reply is applied to the grade and subject spinners, so addOtherSearchCondition must
		// already have created them when the response arrives.
		getMaterialAllInfo();

	}

	private Spinner grade;
	private Spinner subject;
	private Spinner document;
	private EditText res_name;

	/**
	 * Each array backs one spinner and has a placeholder heading at index 0, so a selected
	 * position indexes the array directly.
	 */
	private String[] grades;
	private String[] subjects;
	private String[] documents;

	private TextView other_reload;

	public void getMaterialAllInfo(){
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Only a response that Utils.isOK accepts changes the spinners; otherwise they
					// keep their placeholder-only arrays, and any exception is printed with the
					// old choices left in place.
					if(Utils.isOK(arg2)){
						MaterialAllInfo info = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						// One extra slot is kept for the placeholder: with 3 server grades the
						// array has length 4, and the loop runs i = 0..2 to fill indexes 1..3.
						grades = new String[info.teachingBookGrades.size() + 1];
						grades[0] = "年级";
						for(int i = 0 ; i < grades.length - 1 ; i++){
							grades[i+1] = info.teachingBookGrades.get(i).grade;
						}
						subjects = new String[info.teachingBookSubjects.size() + 1];
						subjects[0] = "学科";
						for(int i = 0 ; i < subjects.length - 1 ; i++){
							subjects[i+1] = info.teachingBookSubjects.get(i).subject;
						}
						grade.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.textview_normal,
								grades));
						subject.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.textview_normal,
								subjects));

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
	protected void addOtherSearchCondition() {
		// The base class's sort control is hidden; ordering comes from file and sort_type in
		// getParams.
		sort.setVisibility(View.GONE);
		LinearLayout other_layout = (LinearLayout) View
				.inflate(getActivity(), R.layout.my_pregroup_sort, null);
		grade = (Spinner) other_layout.findViewById(R.id.grade);
		subject = (Spinner) other_layout.findViewById(R.id.subject);
		document = (Spinner) other_layout.findViewById(R.id.document);
		res_name = (EditText) other_layout.findViewById(R.id.groupName);
		res_name.setHint("资源名称");

		// Placeholder-only choices, used until the reply to getMaterialAllInfo replaces them.
		grades = new String[]{"年级"};
		subjects = new String[]{"学科"};

		// Copies the file_type string array behind a placeholder, so documents[k] equals
		// fileTypes[k-1].
		String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
		documents = new String[fileTypes.length + 1];
		documents[0] = "类型";
		for(int i =0 ; i  < documents.length -1 ; i++){
			documents[ i+ 1] = fileTypes[i] ;
		}
		grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the placeholder and clears the filter; any other position selects
				// that grade. For example, position 2 gives grades[2], the second server grade.
				// Every change reloads the list.
				if(arg2 == 0){
					page_grade = "";
				}else{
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
				if(arg2 == 0){
					page_subject = "";
				}else{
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
				if(arg2 == 0){
					page_document = "";
				}else{
					page_document = documents[arg2];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		grade.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.textview_normal,
				grades));
		subject.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.textview_normal,
				subjects));
		document.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.textview_normal,
				documents));
		other_reload = (TextView) other_layout.findViewById(R.id.reload);
		other_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads all three spinners and the name box before reloading, so the request
				// matches what is shown even if no selection event fired.
				if(grade.getSelectedItemPosition() == 0){
					page_grade = "";
				}else{
					page_grade = grades[grade.getSelectedItemPosition()];
				}
				if(subject.getSelectedItemPosition() == 0){
					page_subject = "";
				}else{
					page_subject = subjects[subject.getSelectedItemPosition()];
				}
				if(document.getSelectedItemPosition() == 0){
					page_document = "";
				}else{
					page_document = documents[document.getSelectedItemPosition()];
				}
				page_groupName = res_name.getText().toString();
				reLoad();
			}
		});
		((LinearLayout)rootView).addView(other_layout,1);
	}



	String file = "m.create_time";

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.order_filed", file);
		params.put("end_time", "");
		// Dates are sent as empty strings; currentPage and sort_type come from the base class.
		params.put("page.currentPage", currentPage);
		params.put("start_time", "");
		params.put("page.doc_type", page_document);
		params.put("page.grade", page_grade);
		params.put("page.subject", page_subject);
		params.put("page.order_type", sort_type);
		// The name is read from the box at request time, so text typed without pressing reload is
		// still sent.
		params.put("page.defaultString", res_name.getText().toString());
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	private SourceListAdapter adapter;
	private SourceInfo soueceInfo;
	@Override
	protected void showListView() {
		// Runs first so the refresh indicator stops even when parsing fails and the method returns
		// early.
		listView.onRefreshComplete();
		try {
			soueceInfo = GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load replaces the list and a load-more appends to it; a parse failure returns
		// before this point and leaves the old items.
		if(!isLoadMore){
			list.clear();
		}
		// A zero count hides the list and shows the empty view without adding anything.
		if(soueceInfo.nums == 0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何资源");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(soueceInfo.nums);
			// This endpoint's items are read from the resources field.
			list.addAll(soueceInfo.resources);
			// The adapter and click listener are created only once; later responses just notify
			// the adapter that the shared list changed.
			if(adapter != null){
				adapter.notifyDataSetChanged();
				if(isLoadMore){
					isLoadMore = false;
				}
			}else{
				adapter = new SourceListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {
						// The position is shifted down by one before indexing list, so position 1
						// opens list item 0.
						if(position<=list.size()){
							Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
							intent.putExtra("itemInfo", (ResourceList) list.get(position - 1));
							intent.putExtra("needCollect", true);
							// Started with request code 1; onActivityResult reloads the list when
							// the detail screen returns result code 1.
							startActivityForResult(intent, 1);
						}
					}
				});
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a reload; the super call runs in every case.
		if(resultCode == 1){
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
