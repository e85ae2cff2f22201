/*
 * Shows a paged, filterable list in one of two modes: preparations or lesson books. In preparation
 * mode, isPublic decides whether the open list or the TO list is shown. addOtherSearchCondition
 * inserts a filter bar whose grade, subject and range spinners each start with a placeholder at
 * index 0. getMaterialAllInfo then fills the grade and subject spinners from the server, and the
 * reload button copies the current selections into the page_* fields. getParams turns that state
 * into the request for path, showListView parses the shared result into list or books, and the
 * pull-up handler asks for further pages. changeRang swaps the range options and the list adapter,
 * then reloads.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.CoordinaryInfoTOList;
import com.belrador.shiyouhui.bean.MaterialAllInfo;
import com.belrador.shiyouhui.bean.PersonalPreListInfo;
import com.belrador.shiyouhui.bean.PreparationInfo;
import com.belrador.shiyouhui.ui.activity.CoorPreviewUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalPreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.PreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.PublicPreparationDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.adapter.PreparationInfoAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class TotalPreparation extends BasePagerFragment{

	/**
	 * Created by the first preparation-mode response that has rows and stays null until then,
	 * which is why changeRang and showListView both check it.
	 */
	public PreparationInfoAdapter adapter;
	private PreparationInfo myPreparationInfo;
	private Spinner grade,subject,range;
	private EditText groupName;
	/**
	 * Endpoint returned by getUrl in both modes.
	 */
	public String path = "getAllOrderPreparation.html";
	private String[] grades,subjects,bookRange;
	/**
	 * Sort column, sent as page.order_filed in preparation mode only.
	 */
	String file = "create_time";
	private TextView reload;
	/**
	 * Rows for book mode, shown through book_adapter; a fresh load clears them and a load-more
	 * appends to them.
	 */
	private List<PersonalPreListInfo.Books> books = new ArrayList<PersonalPreListInfo.Books>();
	private MyAdapter book_adapter;
	
	/**
	 * Filter values captured when reload is clicked; an empty string means no filter, because
	 * index 0 of each spinner is the placeholder.
	 */
	private String page_grade = "";
	private String page_subject = "";
	private String page_groupName = "";
	private int page_range = 0;
	/**
	 * Chooses which list of the preparation response is shown and which detail screen a click
	 * opens; it is also copied into adapter.flag.
	 */
	public boolean isPublic = false;
	/**
	 * Mode switch set by changeRang; getParams, showListView, the click handler and the pull-up
	 * check all branch on it.
	 */
	private boolean for_book = false;
	private String[] ranges;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getMaterialAllInfo();
	}
	
	/**
	 * Fetches the grade and subject options and rebuilds both spinners with the placeholder kept
	 * at index 0, so grades[p] and subjects[p] match spinner position p as the reload handler
	 * expects. On failure or a non-OK payload, the one-entry placeholder arrays from
	 * addOtherSearchCondition stay in place.
	 */
	public void getMaterialAllInfo(){
		SokeApi.loadData("selectTeachingBookAllList", (RequestParams) null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if(Utils.isOK(arg2)) {
						MaterialAllInfo materialAllInfo = GsonUtils.fromJson(arg2, MaterialAllInfo.class);
						// One slot more than the server list: with 3 grades, grades has length 4
						// and server entry i is stored at i+1.
						grades = new String[materialAllInfo.teachingBookGrades.size() + 1];
						grades[0] = "年级";
						int i=0;
						for(; i<grades.length-1; i++) {
							grades[i+1] = materialAllInfo.teachingBookGrades.get(i).grade;
						}
						 subjects = new String[materialAllInfo.teachingBookSubjects.size() + 1];
						subjects[0] = "学科";
						for(i=0; i<subjects.length - 1; i++) {
							subjects[i + 1] = materialAllInfo.teachingBookSubjects.get(i).subject;
						}
						
						grade.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,grades));
						subject.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,subjects));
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
	 * Sets the mode first so that the reLoad at the end builds params and parses results for the
	 * new mode. Book ranges come from R.array.material with the placeholder in front; they are
	 * built once and then cached in bookRange.
	 */
	public void changeRang(boolean forBook) {
		for_book = forBook;
		if(forBook) {
			if(bookRange==  null) {
				String[] mRanges = getActivity().getResources().getStringArray(R.array.material);
				bookRange = new String[mRanges.length + 1];
				bookRange[0] = "范围";
				for(int i=0; i<mRanges.length; i++) {
					bookRange[i+1] = mRanges[i];
				}
			}
			range.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,bookRange));
			// book_adapter wraps the books list, so the response to reLoad fills it in place.
			listView.setAdapter(book_adapter);
		}else {
			range.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,ranges));
			// adapter is only made by the first preparation-mode load with rows in showListView,
			// which gives it the same flag.
			if (adapter != null) {
				adapter.flag = isPublic;
				listView.setAdapter(adapter);
			}
		}
		reLoad();
	}

	@Override
	protected void addOtherSearchCondition() {
		
		 book_adapter = new MyAdapter(books,getActivity());
		
		sort.setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout) View.inflate(getActivity(), R.layout.all_pregroup_sort, null);
		grade = (Spinner) ll.findViewById(R.id.grade);
		subject = (Spinner) ll.findViewById(R.id.subject);
		range = (Spinner) ll.findViewById(R.id.range);
		groupName = (EditText) ll.findViewById(R.id.groupName);
		groupName.setHint("标题");
		grades = new String[]{"年级"};
		subjects = new String[]{"学科"};
		String[] rangeNames = getActivity().getResources().getStringArray(R.array.rangs);
		// Range labels from R.array.rangs are shifted one place behind the placeholder, so
		// position p sent as page.range means label p-1, and 0 means no range.
		ranges = new String[rangeNames.length + 1];
		ranges[0] = "范围";
		for(int i=0; i< ranges.length - 1; i++) {
			ranges[i+1] = rangeNames[i];
		}
		grade.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,grades));
		subject.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,subjects));
		range.setAdapter(new ArrayAdapter(getActivity(),R.layout.textview_normal,ranges));
		
		reload = (TextView) ll.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(grade.getSelectedItemPosition() == 0) {
					page_grade = "";
				}else {
					page_grade = grades[grade.getSelectedItemPosition()];
				}
				if(subject.getSelectedItemPosition() == 0) {
					page_subject = "";
				}else {
					page_subject = subjects[subject.getSelectedItemPosition()];
				}
				page_groupName = groupName.getText().toString();
				page_range = range.getSelectedItemPosition();
				reLoad();
			}
		
			
		});
		
		((LinearLayout) rootView).addView(ll,1);
	}
	
	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		if(!for_book){
			params.put("page.order_filed",file);
			
			params.put("end_time","");
			params.put("start_time","");
			params.put("page.order_type",sort_type);
			
			

			params.put("page.range", range.getSelectedItemPosition());

		}else {
			params.put("page.documentType", range.getSelectedItemPosition() == 0 ? "":bookRange[range.getSelectedItemPosition()]);
		}

		params.put("page.grade", page_grade);
		params.put("page.subject", page_subject);
		params.put("page.currentPage",currentPage);
		params.put("defaultString", page_groupName);
		return params;
	}

	@Override
	protected String getUrl() {
		return path;
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		
		if(for_book) {
			
			PersonalPreListInfo bookInfos = GsonUtils.fromJson(result, PersonalPreListInfo.class);
			if (!isLoadMore) {
				books.clear();
			}
			if (bookInfos.num == 0) {
				noDataView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何备课本");
			} else {

				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
				setTotal_nums(bookInfos.num);
				books.addAll(bookInfos.coordinaryIndividualBooks);
				book_adapter.notifyDataSetChanged();
			}
		}else {
			Gson gson = new Gson();
			myPreparationInfo = gson.fromJson(result, PreparationInfo.class);
			if (!isLoadMore) {
				list.clear();
			}
			if (myPreparationInfo.nums == 0) {
				noDataView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				((TextView) noDataView.findViewById(R.id.nodata_info)).setText("当前没有任何备课");
			} else {

				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
				setTotal_nums(myPreparationInfo.nums);
				// The response carries two lists, and isPublic picks which one feeds list,
				// matching the flag given to the adapter.
				if (isPublic) {
					
					list.addAll(myPreparationInfo.coordinaryInfoOpenList);
				} else {
					list.addAll(myPreparationInfo.coordinaryInfoTOList);
				}
				
				// Once the adapter exists, later loads only refresh it, and isLoadMore is cleared
				// after an appended page.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (isLoadMore) {
						isLoadMore = false;
					}
				} else {
					// The first load with rows builds the adapter and registers the click listener
					// once; the listener stays on listView when changeRang swaps adapters.
					adapter = new PreparationInfoAdapter(list,
							getActivity());
					adapter.flag = isPublic;
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {



						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// The listener reads for_book at click time, so one handler serves
							// both adapters. Positions are one-based here: position p opens entry
							// p-1.
							if (position <= (for_book ? books.size() : list.size())) {
								if(for_book) {
									PersonalPreListInfo.Books book = books.get(position - 1);
									Intent intent = new Intent(getActivity(),PersonalPreparationDetailUI.class);
									intent.putExtra("id", book.id);
									intent.putExtra("preview", true);
									startActivityForResult(intent, 1);
								}else {
									CoordinaryInfoTOList itemInfo = (CoordinaryInfoTOList) list.get(position - 1);

									if (isPublic) {
										Intent intent = new Intent(getActivity(),
												PublicPreparationDetailUI.class);
										intent.putExtra("itemInfo", itemInfo);
										startActivityForResult(intent, 1);
									} else {
										// preview
										
										if (itemInfo.state > 2) {
											Intent intent = new Intent(getActivity(),CoorPreviewUI.class);
											
											intent.putExtra("id", itemInfo.id);
											intent.putExtra("info", itemInfo);
											intent.setAction(android.content.Intent.ACTION_VIEW);
											intent.putExtra("flag", -1);

											startActivityForResult(intent, 1);
										} else {

											Intent intent = new Intent(getActivity(),
													PreparationDetailUI.class);

											intent.putExtra("flag", 3);
											intent.putExtra("itemInfo", itemInfo);
											startActivity(intent);
										}
									}
								}

							}
						}
					});
				}
	
			}
		}
	}

	
	@Override
	protected void setRefreshAndLoading() {

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				reLoad();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Marks the next response as an append. The end is reached when total_nums equals
				// the size of the list for the current mode. For example, with a total of 25 and
				// 20 rows held, currentPage+1 is requested; with 25 held, the refresh is closed
				// and the no-more label is shown.
				isLoadMore = true;
				TLog.log("total_nums="+total_nums+"-----list.size()="+list.size());
				TLog.log("is_all="+(total_nums == list.size()));
				if (total_nums == (for_book?books.size():list.size())) {
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
							"已经没有了...");
					closeRefresh();
				} else {
					listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
							"放开以加载...");
					currentPage++;
					initData();
				}
			}
		});
	}
	
	/**
	 * Row adapter for book mode. Each row shows year and semester as its title, then the
	 * organisation (shown as 无 when it is 个人), subject, grade and textbook, with null fields shown
	 * empty. The control and to_pre views of the row layout are hidden, and rows are recycled
	 * through a ViewHolder kept in the view tag.
	 */
	class MyAdapter extends ListViewBaseAdapter {

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext,
						R.layout.personal_preparation_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.school = (TextView) convertView
						.findViewById(R.id.school);
				holder.subject = (TextView) convertView
						.findViewById(R.id.subject);
				holder.grade = (TextView) convertView.findViewById(R.id.grade);
				holder.metarial = (TextView) convertView
						.findViewById(R.id.metarial);
				holder.control = (TextView) convertView
						.findViewById(R.id.control);
				holder.to_pre = (TextView) convertView
						.findViewById(R.id.to_pre);
				
				holder.to_pre.setVisibility(View.GONE);
				holder.control.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PersonalPreListInfo.Books info = (PersonalPreListInfo.Books) list.get(position);
			holder.title.setText(info.years + "第" + info.semester + "学期");
			holder.title.setTextColor(Color.BLACK);
			holder.school.setText("个人".equals(info.orgName)?"无":info.orgName);
			holder.subject.setText(info.subject==null?"":info.subject);
			holder.grade.setText(info.grade==null?"":info.grade);
			holder.metarial.setText(info.textbook==null?"":info.textbook);
			// Fixed 150dp widths, converted to pixels, for the school and subject columns.
			holder.school.setWidth(Utils.dip2px(mContext, 150));
			holder.subject.setWidth(Utils.dip2px(mContext, 150));
			return convertView;
		}
		class ViewHolder {
			TextView title,school,subject,grade,metarial,control,to_pre;
		}
	}

}
