/*
 * Lists free resources in pages on top of BasePagerFragment, with a filter bar of grade, subject
 * and type spinners, a name box and a reload button built by addOtherSearchCondition. The grade
 * and subject choices arrive later from getMaterialAllInfo and replace placeholder-only spinner
 * arrays. Every spinner change and the reload button set isSearch and path together before calling
 * reLoad. getParams then reads isSearch to choose which parameters to send. showListView parses
 * each response into SourceInfo, fills the shared list and opens SourcesDetailUI when an item is
 * tapped.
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
 * Pager fragment for free resources with two modes. Spinner changes browse with
 * getFreeResource.html and grade, subject and type filters. The reload button searches by name
 * with getSearchFreeResource.html. isSearch and path must change together.
 */
public class FreeSourceFragment
		extends
		BasePagerFragment{

	/**
	 * Browse filters; an empty string is stored when a spinner's placeholder at index 0 is
	 * selected, and these values are sent only outside search mode.
	 */
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";
	/**
	 * Starts in browse mode, which matches isSearch starting as false.
	 */
	private String path = "getFreeResource.html";
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The reply is applied to the grade and subject spinners, so they must already exist from
		// addOtherSearchCondition when it arrives.
		getMaterialAllInfo();
	}

	private Spinner grade;
	private Spinner subject;
	private Spinner document;
	/**
	 * Each array has a placeholder heading at index 0 followed by the real values, so a spinner
	 * position indexes it directly.
	 */
	private String[] grades;
	private String[] subjects;
	private String[] documents;
	private EditText res_name;
	private TextView other_reload;
	public void getMaterialAllInfo(){
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Only a response that Utils.isOK accepts replaces the spinner choices; any
					// exception is printed and the previous choices stay.
					if(Utils.isOK(arg2)){
						MaterialAllInfo info = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						// Sized one larger than the server list: with 5 subjects or grades the
						// array has length 6, and server item i lands at index i+1.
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
		// The base class's sort control is hidden; the order field and sort_type are sent only in
		// search mode.
		sort.setVisibility(View.GONE);
		LinearLayout other_layout = (LinearLayout) View
				.inflate(getActivity(), R.layout.my_pregroup_sort, null);
		grade = (Spinner) other_layout.findViewById(R.id.grade);
		subject = (Spinner) other_layout.findViewById(R.id.subject);
		document = (Spinner) other_layout.findViewById(R.id.document);
		res_name = (EditText) other_layout.findViewById(R.id.groupName);
		res_name.setHint("资源名称");

		grades = new String[]{"年级"};
		subjects = new String[]{"学科"};

		// documents holds a placeholder followed by the file_type string array, so documents[k]
		// equals fileTypes[k-1].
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
				// Any spinner change leaves search mode: the flag and the endpoint switch back to
				// browse together before reloading.
				isSearch = false;
				// Position 0 clears the grade filter; for example, position 1 selects grades[1],
				// the first server grade.
				if(arg2 == 0){
					page_grade = "";
				}else{
					page_grade = grades[arg2];
				}
				path = "getFreeResource.html";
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
				isSearch = false;
				if(arg2 == 0){
					page_subject = "";
				}else{
					page_subject = subjects[arg2];
				}
				path = "getFreeResource.html";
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
				isSearch = false;
				if(arg2 == 0){
					page_document = "";
				}else{
					page_document = documents[arg2];
				}
				path = "getFreeResource.html";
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
				// Filter fields are refreshed here too, but getParams sends none of them while
				// isSearch is true.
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
				// Enters search mode; the flag and the endpoint must change together because
				// getParams picks its parameters from isSearch while getUrl returns path.
				isSearch = true;
				path = "getSearchFreeResource.html";
				reLoad();
			}
		});
		((LinearLayout)rootView).addView(other_layout,1);
	}



	/**
	 * Order field, sent only with search requests.
	 */
	String file = "e.create_time";
	// true while the list shows results of a name search
	private boolean isSearch =false;
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		// The page number is sent in both modes.
		params.put("page.currentPage", currentPage);
		if(isSearch){
			params.put("page.order_filed", file);
			params.put("end_time", "");
			params.put("start_time", "");
			// The search name is read from the box at request time and sent under a key without
			// the page. prefix.
			params.put("defaultString", res_name.getText().toString());
			params.put("page.order_type", sort_type);
		}else{
			// Browse requests carry only the page number and the three filters.
			params.put("page.doc_type", page_document);
			params.put("page.grade", page_grade);
			params.put("page.subject", page_subject);

		}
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
		// A fresh load replaces the list and a load-more appends to it; after a parse failure the
		// old items stay.
		if(!isLoadMore){
			list.clear();
		}
		// A zero count shows the empty view and hides the list.
		if(soueceInfo.nums == 0){
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何免费资源");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(soueceInfo.nums);

			// Both modes read their items from resourceList.
			if(isSearch){
				list.addAll(soueceInfo.resourceList);
			}else{
				list.addAll(soueceInfo.resourceList);
			}
			// The adapter and click listener are created only once; later responses just notify
			// the adapter about the shared list.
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
						// The position is reduced by one before indexing list, so position 1 opens
						// list item 0.
						if(position<=list.size()){
							Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
							intent.putExtra("itemInfo", (ResourceList) list.get(position - 1));
							intent.putExtra("needCollect", true);
							// Started without a request code, and this class has no
							// onActivityResult, so returning from the detail screen does not
							// reload the list.
							startActivity(intent);
						}
					}
				});
			}
		}
	}
}
