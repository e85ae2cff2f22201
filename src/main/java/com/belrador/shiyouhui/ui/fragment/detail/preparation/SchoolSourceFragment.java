/*
 * Shows a paged, filterable list of school resources inside a pager fragment. After the view is
 * created, a request fetches grade and subject names to fill two spinners. addOtherSearchCondition
 * builds the filter bar, which also has a file-type spinner, a name box and a reload button.
 * Spinner selections and the reload button write the page_* filter fields and call reLoad, and
 * getParams turns those fields plus currentPage and sort_type into the request for the path
 * returned by getUrl. showListView parses each response into the shared list, and onClick passes
 * the selection buttons on to the adapter built from that list.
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
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import org.apache.http.Header;

public class SchoolSourceFragment extends BasePagerFragment implements View.OnClickListener {
	/**
	 * Relative request path handed to the base class through getUrl.
	 */
	private String path="getSchoolResource.html";
    private Spinner grade, subject,document;//年级、学科、文件类型
    private String[] grades, subjects,documents;
    private EditText res_name;//资源名称
    private TextView other_reload;
    /**
     * Sort field sent as page.order_filed; nothing in this class changes it.
     */
    String file = "create_time";
    private SourceInfo soueceInfo;
    
    /**
     * Active filter values; an empty string means no filter, which is what position 0 of each
     * spinner maps to.
     */
    private String page_grade="",page_subject="",page_document="",page_groupName="";
    @Override
    protected String getUrl() {
       return path;
    }

    private SourceListAdapter adapter;

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getMaterialAllInfo();//获得学科、年级信息
    }
    
    /**
     * Replaces the grade and subject arrays with a placeholder at index 0 followed by the server
     * values shifted up by one, e.g. three grades from the server give a four-element array of the
     * placeholder and g0, g1, g2. On a failed check, a parse error or a failure callback, the
     * placeholder-only arrays set in addOtherSearchCondition stay in use.
     */
    public void getMaterialAllInfo() {
        SokeApi.loadData("selectTeachingBookAllList",null,new AsyncHttpResponseHandler() {			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(arg2,MaterialAllInfo.class);
						grades = new String[materialAllInfo.teachingBookGrades.size()+1];
						grades[0]="年级";
						// The loop bound grades.length-1 equals the size of the server list, so
						// every server entry is copied exactly once.
						for(int i =0;i<grades.length-1;i++){
							grades[i+1]=materialAllInfo.teachingBookGrades.get(i).grade;
						}
						
						subjects = new String[materialAllInfo.teachingBookSubjects.size()+1];
						subjects[0]="学科";
						for(int i =0;i<subjects.length-1;i++){
							subjects[i+1]=materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						
						grade.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal, grades));
						subject.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal, subjects));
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
    protected void addOtherSearchCondition() {//初始化控件信息
        // At this point the local variable below is not yet declared, so this hides the inherited
        // sort view; after the next line, sort means the inflated filter bar.
        sort.setVisibility(View.GONE);
        LinearLayout sort = (LinearLayout) View.inflate(getActivity(), R.layout.my_pregroup_sort, null);
        grade = (Spinner) sort.findViewById(R.id.grade);//年级&科目
        subject = (Spinner) sort.findViewById(R.id.subject);
        document = (Spinner) sort.findViewById(R.id.document);
        res_name = (EditText) sort.findViewById(R.id.groupName);//资源名称
        res_name.setHint("资源名称");
        // Placeholder-only arrays that stay in use until getMaterialAllInfo receives a response.
        grades = new String[] {"年级"};
        subjects = new String[] {"学科"};
        String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
        // Same layout as the grade and subject arrays: a placeholder at index 0 and the file types
        // from resources at indices 1 and up.
        documents = new String[fileTypes.length+1];
        documents[0]="类型";
        for(int i=0;i<documents.length-1;i++){
        	documents[i+1]=fileTypes[i];
        }
        grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Position 0 is the placeholder, so it clears the filter. Any other position
            	// indexes the same array the adapter displays, which keeps the selected label and
            	// the filter value aligned.
            	if(position == 0){
            		page_grade="";
            	}else{
            		page_grade=grades[position];
            	}
            	reLoad();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	if(position == 0){
            		page_subject="";
            	}else{
            		page_subject=subjects[position];
            	}
            	reLoad();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	if(position == 0){
            		page_document="";
            	}else{
            		page_document=documents[position];
            	}
            	reLoad();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        grade.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, grades));
        subject.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, subjects));
        document.setAdapter(new ArrayAdapter(getActivity(), R.layout.textview_normal, documents));
        other_reload = (TextView) sort.findViewById(R.id.reload);
        // Re-reads all three spinners and the name box together before reloading, so the request
        // matches what is on screen even if a selection callback did not fire.
        other_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        ((LinearLayout) rootView).addView(sort, 1);
    }

    @Override
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        // The start and end times are always sent empty.
        params.put("page.order_filed", file);
        params.put("end_time", "");
        params.put("page.currentPage", currentPage);
        params.put("start_time", "");
        params.put("page.doc_type", page_document);
        params.put("page.grade", page_grade);
        params.put("page.subject", page_subject);
        params.put("page.order_type", sort_type);
        // The keyword is read from the name box when the request is built, so typed text applies
        // to any reload, not only to one triggered by the reload button.
        params.put("page.defaultString", res_name.getText().toString());
        return params;
    }

    @Override
    protected void showListView() {
        // If parsing fails, a toast is shown and the method returns, leaving the list and views as
        // they were.
        listView.onRefreshComplete();
        try {
			soueceInfo=GsonUtils.fromJson(result, SourceInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
        // A fresh load replaces the old rows, while a load-more appends the new page to them.
        if (!isLoadMore) {
            //不是加载更多要清空历史数据
            list.clear();
        }
        // A count of zero hides the list and shows the empty-state message instead.
        if (soueceInfo.nums == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            ((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何校本资源");
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setTotal_nums(soueceInfo.nums);
            list.addAll(soueceInfo.resourceList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // isLoadMore is reset only here, once an adapter already exists.
                if(isLoadMore){
                	isLoadMore = false;
                }
            } else {
                // The first non-empty result creates the adapter over the shared list, so later
                // addAll plus notifyDataSetChanged update it in place.
                adapter = new SourceListAdapter(list, getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	if(position<=list.size()){
                    		 Intent intent = new Intent(getActivity(), SourcesDetailUI.class);
                             // List view positions are one ahead of list indices, so row position
                             // p opens list item p-1.
                             intent.putExtra("itemInfo",(ResourceList) list.get(position - 1));
                             intent.putExtra("school",true);//是否为校本资源
                             startActivity(intent);
                    	}
                    }
                });
            }
        }
    }

	@Override
	public void onClick(View v) {
		// Buttons btn1, btn2 and btn3 select all rows, deselect all rows and remove rows through
		// the adapter. The adapter stays null until the first non-empty result has been shown.
		switch (v.getId()) {
		case R.id.btn1:
			TLog.log("btn1");
			adapter.selectAll(true);
			break;
		case R.id.btn2:
			TLog.log("btn2");
			adapter.nonSelect(true);
			break;
		case R.id.btn3:
			adapter.remove();
			break;
		default:
			break;
		}
		
	}
}
