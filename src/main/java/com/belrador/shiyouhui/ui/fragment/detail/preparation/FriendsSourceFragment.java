/*
 * Shows a paged, filterable list of resources from the "selectFriendResourceList" endpoint.
 * addOtherSearchCondition adds a filter row with grade, subject and document-type spinners and a
 * name box. Each spinner change, or a press of the reload button, copies the choice into the
 * page_* fields and calls reLoad. getParams packs those fields, the name text and the inherited
 * page and sort state into the request. showListView parses the inherited result into SourceInfo,
 * then replaces or appends to the shared list. The grade and subject spinners start with one
 * placeholder entry and are filled by a separate "selectTeachingBookAllList" call made in
 * onViewCreated.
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

public class FriendsSourceFragment extends BasePagerFragment {
	
	/**
	 * Holds the last parsed page; only its nums and resources are read.
	 */
	private SourceInfo soueceInfo;
	private  String[] documents;
	private String[] subjects;
	private String[] grades;
	private EditText res_name;
	private Spinner grade;
	private Spinner document;
	private Spinner subject;
	/**
	 * Filter values sent with each request; an empty string means no filter, and that is what
	 * spinner position 0 maps to.
	 */
	private String page_grade="";
	private String page_subject="";
	private String page_document="";
	private String page_groupName="";
	private TextView other_reload;
	private   SourceListAdapter adapter;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getMaterialAllInfo();
	}
	
	/**
	 * Fills the grade and subject spinners from the server. Each array holds a placeholder at
	 * index 0 and the server values shifted up by one, so 3 grades from the server give a 4-entry
	 * array with grades[1..3] = teachingBookGrades[0..2]. This keeps spinner positions in line
	 * with the lookups in onItemSelected. The handler sets adapters on grade and subject, so
	 * addOtherSearchCondition must already have assigned those spinners. Any exception is only
	 * printed, and a failure does nothing, so the single-placeholder arrays stay.
	 */
	public   void getMaterialAllInfo() {
		
		SokeApi.loadData("selectTeachingBookAllList", null,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] data) {
				try {
					if (Utils.isOK(data)) {
						MaterialAllInfo materialAllInfo=GsonUtils.fromJson(data,MaterialAllInfo.class);
						grades = new String[materialAllInfo.teachingBookGrades.size()+1];
						grades[0]="年级";
						for (int i = 0; i < grades.length-1; i++) {
							grades[i+1]=materialAllInfo.teachingBookGrades.get(i).grade;
						}
						
						subjects = new String[materialAllInfo.teachingBookSubjects.size()+1];
						subjects[0]="学科";
						for (int i = 0; i < subjects.length-1; i++) {
							subjects[i+1]=materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						
						// The arrays were replaced, so new adapters are needed for the spinners to
						// show the new entries.
						grade.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
						subject.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
				
			}
		});
	}
	
	@Override
	protected void addOtherSearchCondition() {
		// Hides the inherited sort control and builds this fragment's own filter row from
		// my_pregroup_sort.
		sort.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);
		
		grade = (Spinner) layout.findViewById(R.id.grade);
		subject = (Spinner) layout.findViewById(R.id.subject);
		document= (Spinner) layout.findViewById(R.id.document);
		res_name= (EditText) layout.findViewById(R.id.groupName);
		res_name.setHint("资源名称");
		// These hold only the placeholder until getMaterialAllInfo replaces them.
		grades = new String[]{"年级"};
		subjects = new String[]{"学科"};
		String[] fileTypes= getActivity().getResources().getStringArray(R.array.file_type);
		// Uses the same placeholder-at-zero layout as getMaterialAllInfo, with the
		// R.array.file_type entries moved to positions 1 onward.
		documents = new String[fileTypes.length+1];
		documents[0]="类型";
		for (int i = 0; i < documents.length-1; i++) {
			documents[i+1]=fileTypes[i];
		}
		
		grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder, so it clears the filter instead of sending the
				// label.
				if (position==0) {
					page_grade="";
				}else{
					page_grade=grades[position];
				}
				reLoad();
				
			}
		});
		subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position==0) {
					page_subject="";
				}else{
					page_subject=subjects[position];
				}
				reLoad();
				
			}
		});
		document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position==0) {
					page_document="";
				}else{
					page_document=documents[position];
				}
				reLoad();
				
			}
		});
		
		grade.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, grades));
		subject.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, subjects));
		document.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.textview_normal, documents));
		
		other_reload = (TextView) layout.findViewById(R.id.reload);
		// Rereads all three spinners and the name box, then reloads with the full current filter
		// set.
		other_reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (grade.getSelectedItemPosition() == 0) {
					page_grade="";
				} else {
					page_grade=grades[grade.getSelectedItemPosition()];
				}

				if (subject.getSelectedItemPosition() == 0) {
					page_subject="";
				} else {
					page_subject=subjects[subject.getSelectedItemPosition()];
				}
				if (document.getSelectedItemPosition() == 0) {
					page_document="";
				} else {
					page_document=documents[document.getSelectedItemPosition()];
				}
				page_groupName=res_name.getText().toString();
				reLoad();

			}
		});
	   ((LinearLayout) rootView).addView(layout, 1);
	}
	
	
	@Override
	protected RequestParams getParams() {
		RequestParams params=new RequestParams();
		// file sorts by creation time; sort_type and currentPage come from the base class.
		params.put("page.order_filed", file);
		params.put("end_time", "");
		params.put("page.currentPage", currentPage);
		params.put("start_time", "");
		params.put("page.doc_type", page_document);
		params.put("page.grade", page_grade);
		params.put("page.subject", page_subject);
		params.put("page.order_type", sort_type);
		// The name filter is read straight from res_name at request time, so whatever is typed is
		// sent on every load, load-more pages included.
		params.put("page.defaultString", res_name.getText().toString());
		return params;
	}

	
	@Override
	protected String getUrl() {
		return path;
	}
	
	/**
	 * On a parse failure it shows a toast and returns, leaving the list and views as they were.
	 * Otherwise a fresh load (isLoadMore false) clears the list first, and a load-more appends, so
	 * page 2's resources follow page 1's.
	 */
	@Override
	protected void showListView() {
		 listView.onRefreshComplete();
		 try {
			soueceInfo=	GsonUtils.fromJson(result, SourceInfo.class); 
		} catch (Exception e) {
		    ToastUtils.show("数据异常");	
		    return ;
		}
		 if (!isLoadMore) {
				list.clear();
			}
		// nums is the total count reported by the server; zero switches to the no-data view.
		if (soueceInfo.nums==0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView)noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何资源");
		}else{
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(soueceInfo.nums);
		    list.addAll(soueceInfo.resources);
		    // The adapter and the click listener are created once; later loads reuse them and only
		    // notify the change.
		    if (adapter!=null) {
		    	adapter.notifyDataSetChanged();
		    	// Clearing the flag makes the next load replace the list unless load-more is
		    	// requested again.
		    	if (isLoadMore) {
					isLoadMore=false;
				}
			}else{
			 adapter=new SourceListAdapter(list, getActivity());
			 listView.setAdapter(adapter);
			 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 @Override
				 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					 // Click positions are one ahead of list indices: a click at position 1 opens
					 // list.get(0).
					 if (position<=list.size()) {
						 Intent intent=new Intent(getActivity(),SourcesDetailUI.class);
						 intent.putExtra("itemInfo", (ResourceList) list.get(position-1));
						 intent.putExtra("needCollect", true);
						 
						 
						 // Request code 1; a result code of 1 from the detail screen triggers a
						 // reload in onActivityResult.
						 startActivityForResult(intent, 1);
					 }
				 }
			 });
			}
		}
		
	}


	/**
	 * The endpoint returned by getUrl; nothing in this class reassigns it.
	 */
	private String path="selectFriendResourceList";
	String file="m.create_time";
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

}
