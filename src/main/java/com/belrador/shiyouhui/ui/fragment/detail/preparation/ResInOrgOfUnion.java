/*
 * Shows the resources of one organization within an alliance as a paged list, filtered by grade,
 * subject, document type and resource name. org_id and alliance_id come from the hosting
 * activity's intent, with -1 as the default. They go into every request and are forwarded to the
 * detail screen. The grade and subject spinners start with only a placeholder and are refilled
 * when selectTeachingBookAllList answers, while document types come from the file_type string
 * array. Each spinner selection, and the reload button, stores the chosen label (or an empty
 * string for the placeholder) in a page_* field and calls reLoad. getParams reads those fields,
 * and showListView renders the parsed reply through UnionListAdapter.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.ResInOrgOfUnionInfo;
import com.belrador.shiyouhui.ui.activity.detail.UnionSourcesDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class ResInOrgOfUnion extends
		BasePagerFragment{
	private Spinner grade, subject, document;
	private String page_grade = "";
	private String page_subject = "";
	private String page_document = "";
	private String page_groupName = "";
	private String[] grades,subjects,documents;
	/**
	 * Display labels that pair by index with the column names in files, e.g. "下载次数" with
	 * m.down_count.
	 */
	private String[] files_name = { "上传时间", "资源名称", "资源类型", "文档类型","下载次数", "分享者" };
	private ResInOrgOfUnionInfo resInOrgOfUnion;
	private UnionListAdapter adapter;
	private EditText res_name;
	private TextView other_reload;
	private String path = "getThreeLevelMenuOfOrgResource";
	String file = "m.create_time";
	private String[] files =  {"m.create_time", "m.alias_name", "m.resource_type", "m.doc_type",
		"m.down_count", "m.display_name" };
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The callback writes to the grade and subject spinners, so addOtherSearchCondition must
		// have created them before the response arrives.
		getMaterialAllInfo();
	}
	/**
	 * 查找全部的年级 科目 等等信息
	 */
	public void getMaterialAllInfo(){
		// No request parameters are needed; the reply carries every grade and subject.
		SokeApi.loadData("selectTeachingBookAllList", null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Only a reply that passes Utils.isOK replaces the arrays; otherwise the
					// spinners keep just their placeholders.
					if(Utils.isOK(responseBody)){
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(responseBody, MaterialAllInfo.class);
						// One extra slot for the placeholder: three grades give {"年级", g0, g1,
						// g2}, so spinner position i reads grades[i].
						grades = new String[materialAllInfo.teachingBookGrades.size()+1];
						grades[0] = "年级";
						for(int i=0;i<grades.length-1;i++){
							grades[i+1] = materialAllInfo.teachingBookGrades.get(i).grade;
						}
						subjects = new String[materialAllInfo.teachingBookSubjects.size()+1];
						subjects[0] = "学科";
						for(int i=0;i<subjects.length-1;i++){
							subjects[i+1] = materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						
						// Each spinner gets a new adapter built from the new arrays, keeping the
						// listeners' array indexing in step with what is displayed; any exception
						// here is only printed.
						grade.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.textview_normal, grades));
						subject.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.textview_normal, subjects));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// A failed request is ignored, leaving the placeholder-only spinners in place.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	@Override
	protected void addOtherSearchCondition() {
		sort.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
				R.layout.my_pregroup_sort, null);
		grade = (Spinner) layout.findViewById(R.id.grade);
		subject = (Spinner) layout.findViewById(R.id.subject);
		document = (Spinner) layout.findViewById(R.id.document);
		// The layout's group-name field is reused as the resource-name filter.
		res_name = (EditText)layout.findViewById(R.id.groupName);
		res_name.setHint("资源名称");
		
		// Placeholder-only arrays until getMaterialAllInfo fills in the real grades and subjects.
		grades = new String[]{"年级"};
		subjects = new String[]{"学科"};
		String[] fileTypes = getActivity().getResources().getStringArray(R.array.file_type);
		documents = new String[fileTypes.length + 1];
		documents[0] = "类型";
		for (int i = 0; i < documents.length - 1; i++) {
			documents[i + 1] = fileTypes[i];
		}
		// Each listener indexes the array currently held in its field by position, and position 0
		// always clears the filter.
		grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					page_grade = "";
				} else {
					page_grade = grades[position];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					page_subject = "";
				} else {
					page_subject = subjects[position];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		document.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					page_document = "";
				} else {
					page_document = documents[position];
				}
				reLoad();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// Listeners are attached before the adapters, so the default selection that Android
		// reports after layout also reaches them and calls reLoad.
		grade.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.textview_normal, grades));
		subject.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.textview_normal, subjects));
		document.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.textview_normal, documents));
		other_reload = (TextView) layout.findViewById(R.id.reload);
		other_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reload button rereads all three spinners, so a press reloads with their
				// current choices even if no selection event fired.
				if (grade.getSelectedItemPosition() == 0) {
					page_grade = "";
				} else {
					page_grade = grades[grade
							.getSelectedItemPosition()];
				}
				if (subject.getSelectedItemPosition() == 0) {
					page_subject = "";
				} else {
					page_subject = subjects[subject
							.getSelectedItemPosition()];
				}
				if (document.getSelectedItemPosition() == 0) {
					page_document = "";
				} else {
					page_document = documents[document
							.getSelectedItemPosition()];
				}
				// getParams sends the live res_name text rather than page_groupName, so the name
				// filter also applies on reloads triggered by the spinners.
				page_groupName = res_name.getText().toString();
				reLoad();

			}
		});
		((LinearLayout) rootView).addView(layout, 1);
	}
	@Override
	protected RequestParams getParams() {
		RequestParams requestParams = new RequestParams();
		// When the intent lacks org_id or alliance_id, -1 is sent.
		requestParams.put("org_id", getActivity().getIntent().getIntExtra("org_id", -1));
		requestParams.put("alliance_id", getActivity().getIntent().getIntExtra("alliance_id", -1));
		requestParams.put("page.currentPage", currentPage);
		requestParams.put("page.doc_type", page_document);
		requestParams.put("page.grade", page_grade);
		requestParams.put("page.subject", page_subject);
		requestParams.put("page.defaultString", res_name.getText().toString());
		return requestParams;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			// On a parse failure the method returns before touching list, so the rows already
			// shown stay visible.
			resInOrgOfUnion = GsonUtils.fromJson(result, ResInOrgOfUnionInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		// A fresh load replaces the rows, while a load-more appends to them.
		if (!isLoadMore) {
			list.clear();

		}
		// When a load-more returns nums 0, earlier rows remain in list but the list view is
		// hidden.
		if (resInOrgOfUnion.nums == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info))
					.setText("当前没有任何资源");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			setTotal_nums(resInOrgOfUnion.nums);
			list.addAll(resInOrgOfUnion.orgResourceList);
			// isLoadMore is reset only on this branch, when an adapter already exists.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				if (isLoadMore) {
					isLoadMore = false;
				}
			} else {
				adapter = new UnionListAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// List positions are one ahead of list indices, so the tapped row maps to
						// list.get(position - 1).
						if (position <= list.size()) {
							Intent intent = new Intent(getActivity(),
									UnionSourcesDetailUI.class);
							intent.putExtra(
									"info",
									(ResInOrgOfUnionInfo.OrgResourceList) list.get(position - 1));
							// The ids and the manager flag from this screen's intent are forwarded
							// to the detail screen.
							intent.putExtra("alliance_id", getActivity().getIntent().getIntExtra("alliance_id", -1));
							intent.putExtra("org_id", getActivity().getIntent().getIntExtra("org_id", -1));
							intent.putExtra("manager", getActivity().getIntent().getBooleanExtra("manager", false));
							ResInOrgOfUnion.this.startActivityForResult(intent, 1);
						}
					}
				});
			}
		}

	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks the request code 1 used above rather than the result code, so any return from the
		// detail screen reloads.
		if (requestCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Binds each OrgResourceList row to the shared listview_item layout, showing its alias name,
	 * its resource type text and an icon chosen from that type.
	 */
	class UnionListAdapter extends
	ListViewBaseAdapter<ResInOrgOfUnionInfo.OrgResourceList> {
		public UnionListAdapter(List<ResInOrgOfUnionInfo.OrgResourceList> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled: a new view is inflated and its holder cached in the tag only
			// when convertView is null.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.listview_item,
						null);
				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.type = (TextView) convertView.findViewById(R.id.info1);
				holder.doctype = (TextView) convertView.findViewById(R.id.info2);
				// Hidden once when the view is inflated; recycled views keep it hidden.
				holder.doctype.setVisibility(View.GONE);
				holder.resource_type = (ImageView) convertView
						.findViewById(R.id.resource_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ResInOrgOfUnionInfo.OrgResourceList orgResource = list.get(position);
			holder.type.setText("资源类型:"+orgResource.resource_type);

			// The icon is set on every bind because recycled views keep their old background. Any
			// type not listed here, including null, falls back to icon_file.
			if("音频".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_music);
			}else if("视频".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_video);
			}else if("pdf文档".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_pdf);
			}else if("word文档".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_doc);
			}else if("网页".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_html);
			}else if("表格".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.icon_xls);
			}else if("图片".equals(orgResource.resource_type)){
				holder.resource_type.setBackgroundResource(R.drawable.img_default);
			}else{
				holder.resource_type.setBackgroundResource(R.drawable.icon_file);
			}
			holder.title.setText(orgResource.alias_name);
			return convertView;

		}

		class ViewHolder {
			ImageView resource_type;
			TextView title, type, doctype;
			ImageView choosen;
		}
	}
}
