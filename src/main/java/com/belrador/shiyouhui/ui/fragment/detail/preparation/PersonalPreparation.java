/*
 * Lists the current user's personal preparation books inside MyPreparationChoiceUI and takes over
 * that activity's title bar. Title child 0 shows a "visible row/total" counter. Child 1 opens a
 * full-screen popup of row numbers for jumping. The friend button opens book creation. MyAdapter
 * and PositionAdapter share the inherited list, so both reflect each reload. showListView relies
 * on scrollList and title_bar, which addOtherSearchCondition sets. The list reloads after a
 * creation screen returns result code 1 and after a delete succeeds.
 */
package com.belrador.shiyouhui.ui.fragment.detail.preparation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.PersonalPreListInfo;
import com.belrador.shiyouhui.globle.GlobleContext;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.activity.createperosonalpreparation.CreatePersonalPreFirst;
import com.belrador.shiyouhui.ui.activity.detail.EduDocHistoryListUI;
import com.belrador.shiyouhui.ui.activity.detail.MyPreparationChoiceUI;
import com.belrador.shiyouhui.ui.activity.detail.PersonalPreparationDetailUI;
import com.belrador.shiyouhui.ui.activity.detail.SharePersonalPreBookUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.fragment.detail.BasePagerFragment;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.List;

import org.apache.http.Header;

public class PersonalPreparation extends BasePagerFragment {

	private MyAdapter adapter;
	private PersonalPreListInfo myPreparationInfo;
	private RelativeLayout title_bar;
	private ListView positionList;
	private PopupWindow positionListPop;
	private ListView scrollList;
	private PositionAdapter positionAdapter;
	/**
	 * Height of one row, measured the first time a row is bound; here it is only logged.
	 */
	private int item_height;

	@Override
	protected String getUrl() {
		return "coordinary/individual/getMybooks";
	}

	@SuppressLint("NewApi")
	@Override
	protected void addOtherSearchCondition() {
		sort.setVisibility(View.GONE);
		// The cast makes this fragment usable only inside MyPreparationChoiceUI.
		final MyPreparationChoiceUI activity = (MyPreparationChoiceUI) getActivity();
		title_bar = activity.title_bar;
		// Title child 1 is resized to a 30dp square and becomes the button that opens the position
		// popup.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title_bar.getChildAt(1).getLayoutParams();
		layoutParams.width = Utils.dip2px(getActivity(), 30);
		layoutParams.height = Utils.dip2px(getActivity(), 30);
		title_bar.getChildAt(1).setLayoutParams(layoutParams);
		View add = title_bar.findViewById(R.id.friend);
		add.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) add.getLayoutParams();
		// These margins take effect only when layoutParams2 is applied to the add button further
		// down.
		layoutParams2.setMargins(0, 0, Utils.dip2px(getActivity(), 16), 0);
		add.setBackgroundResource(R.drawable.center_conversation_add);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CreatePersonalPreFirst.class);
				// Request code 2 pairs with the check in onActivityResult, which reloads only when
				// the result code is also 1.
				startActivityForResult(intent, 2);
			}
		});
		((TextView) title_bar.getChildAt(1)).setBackgroundResource(R.drawable.show_book_position);
		title_bar.getChildAt(1).setPadding(Utils.dip2px(getActivity(), 16), Utils.dip2px(getActivity(), 16), Utils.dip2px(getActivity(), 16), Utils.dip2px(getActivity(), 16));
		title_bar.getChildAt(1).setVisibility(View.VISIBLE);
		title_bar.getChildAt(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter is notified before showing, so the popup's row count matches the
				// current list.
				positionAdapter.notifyDataSetChanged();
				positionListPop.showAtLocation(((BaseActivity) getActivity()).main, Gravity.CENTER, 0, 0);
				// Scrolls the popup so the number of the current first visible row is in view.
				positionList.smoothScrollToPosition(scrollList.getFirstVisiblePosition());
			}
		});

		add.setLayoutParams(layoutParams2);
		// The inner ListView of the pull-to-refresh wrapper; its positions drive the counter and
		// the popup jumps.
		scrollList = listView.getRefreshableView();
		scrollList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The counter updates only on scroll state changes. One is taken off the last
				// visible position for the leading row, so last visible position 5 with 20 books
				// shows "4/20".
				int last_position = scrollList.getLastVisiblePosition();
				((TextView) title_bar.getChildAt(0)).setText(last_position - 1 + "/" + list.size());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		initPop();
	}


	private void initPop() {
		// The popup covers the whole display.
		positionListPop = new PopupWindow(null, getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager().getDefaultDisplay().getHeight());

		View view = View.inflate(getActivity(), R.layout.item_position_list_pop, null);
		// Taps on the popup content that the rows do not consume close the popup.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				positionListPop.dismiss();
			}
		});
		positionList = (ListView) view.findViewById(R.id.list);
		positionList.setDividerHeight(0);
		positionListPop.setAnimationStyle(R.style.popwin_right_list_anim_style);
		// Shares the fragment's list, so no copy needs updating after a reload.
		positionAdapter = new PositionAdapter(list, getActivity());
		positionList.setAdapter(positionAdapter);
		positionListPop.setContentView(view);
		positionListPop.setFocusable(true);
		positionListPop.setBackgroundDrawable(new BitmapDrawable());
		positionListPop.setTouchable(true);
		positionListPop.setOutsideTouchable(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1, used by the view and edit actions, is not handled here, so returning
		// from the detail screen does not reload.
		if (requestCode == 2 && resultCode == 1) {
			reLoad();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void showListView() {
		listView.onRefreshComplete();
		try {
			myPreparationInfo = GsonUtils.fromJson(result, PersonalPreListInfo.class);
		} catch (Exception e) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
		}
		// isLoadMore is cleared on every parsed response, including an empty one.
		if (isLoadMore) {
			isLoadMore = false;
		}

		// A null or empty books list shows the empty view. Rows already cleared on a fresh load
		// stay cleared.
		if (myPreparationInfo.books == null || myPreparationInfo.books.size() == 0) {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您当前没有任何备课");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// The total comes from the nested page object, not from the size of books.
			setTotal_nums(myPreparationInfo.page.nums);
			list.addAll(myPreparationInfo.books);

			// When the last visible position minus one is below 1 (for example, before rows are
			// laid out), the counter shows "1/size".
			if(scrollList.getLastVisiblePosition()-1<1){
				((TextView) title_bar.getChildAt(0)).setText("1/" + list.size());
			}else{
				((TextView) title_bar.getChildAt(0)).setText(scrollList.getLastVisiblePosition() - 1 + "/" + list.size());
			}
			

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MyAdapter(list, getActivity());
				listView.setAdapter(adapter);
				// Dividers are removed so rows sit flush; the popup list does the same.
				listView.getRefreshableView().setDividerHeight(0);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});
			}
		}
	}

	@Override
	protected RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("page.currentPage", currentPage);
		// Asks for up to 9999 books per page, so one request usually brings the whole set and the
		// position popup covers every book.
		params.put("page.perPageCount", 9999);
		return params;
	}

	class MyAdapter extends ListViewBaseAdapter {
		/**
		 * Array order matches the which values handled in the dialog's switch: 0 view, 1 edit, 2
		 * delete, 3 share.
		 */
		private String[] controls = { "查看", "编辑", "删除", "分享" };

		public MyAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.personal_preparation_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.school = (TextView) convertView.findViewById(R.id.school);
				holder.subject = (TextView) convertView.findViewById(R.id.subject);
				holder.grade = (TextView) convertView.findViewById(R.id.grade);
				holder.metarial = (TextView) convertView.findViewById(R.id.metarial);
				holder.control = (TextView) convertView.findViewById(R.id.control);

				holder.to_pre = (TextView) convertView.findViewById(R.id.to_pre);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Measured with unspecified specs, so the height is the row's natural size, not its
			// size in the list.
			if (item_height == 0) {
				convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				item_height = convertView.getMeasuredHeight();
				TLog.log("item_height=" + item_height);
			}
			// The raw adapter type makes this cast necessary. info is final so the click listeners
			// below capture this row's book.
			final PersonalPreListInfo.Books info = (PersonalPreListInfo.Books) list.get(position);
			holder.title.setText(info.years + "学年第" + info.semester + "学期");
			holder.title.setTextColor(Color.BLACK);
			// An org name equal to the personal marker shows the "none" text in place of the
			// school.
			holder.school.setText("个人".equals(info.orgName) ? "无" : info.orgName);
			holder.subject.setText(info.subject == null ? "" : info.subject);
			holder.grade.setText(info.grade == null ? "" : info.grade);
			holder.metarial.setText(info.textbook == null ? "" : info.textbook);
			// Listeners are set again on every bind, so a recycled row acts on the book now shown
			// in it.
			holder.control.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("请选择");
					builder.setItems(controls, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intent = new Intent(getActivity(), PersonalPreparationDetailUI.class);
								intent.putExtra("id", info.id);
								intent.putExtra("preview", true);
								startActivityForResult(intent, 1);
								break;
							case 1:
								intent = new Intent(getActivity(), PersonalPreparationDetailUI.class);
								// Editing differs from viewing by passing the user's stag from the
								// global login info and leaving out the preview flag.
								intent.putExtra("user_stag", GlobleContext.getInstance().getInfo().basicUserTo.user_stag);
								intent.putExtra("id", info.id);
								startActivityForResult(intent, 1);
								break;
							case 2:
								deletePre(info);
								break;
							case 3:
								intent = new Intent(getActivity(), SharePersonalPreBookUI.class);
								intent.putExtra("id", info.id);
								startActivity(intent);
								break;
							}
						}
					});
					builder.show();
				}
			});
			holder.to_pre.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, EduDocHistoryListUI.class);
					intent.putExtra("book_id", info.id);
					startActivity(intent);
				}
			});
			// Widths are fixed on every bind so the school and subject columns line up across
			// rows.
			holder.school.setWidth(Utils.dip2px(mContext, 150));
			holder.subject.setWidth(Utils.dip2px(mContext, 100));
			return convertView;
		}

		private void deletePre(PersonalPreListInfo.Books info) {
			// 删除备课
			SokeApi.loadData("coordinary/individual/delete", new RequestParams("book.id", info.id), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

					try {
						// The delete only counts as done when Utils.isOK accepts the body; an
						// exception while checking is shown as the same delete failure.
						if (Utils.isOK(responseBody)) {
							reLoad();
						} else {
							ToastUtils.show("删除失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("删除失败");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Reached on transport or HTTP errors, not on a server reply that rejects the
					// delete.
					ToastUtils.show("网络异常");
				}
			});
		}

		class ViewHolder {
			TextView title;
			TextView school;
			TextView subject;
			TextView grade;
			TextView metarial;
			TextView control;
			TextView to_pre;
		}

	}

	class PositionAdapter extends ListViewBaseAdapter {

		public PositionAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.postion_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.position)).setText(position + 1 + "");
			convertView.setOnClickListener(new View.OnClickListener() {

				@TargetApi(Build.VERSION_CODES.KITKAT)
				@Override
				public void onClick(View v) {
					positionListPop.dismiss();

					// position + 1 skips the leading row of the inner ListView, matching the minus
					// one used by the counter.
					scrollList.smoothScrollToPosition(position + 1);
				}
			});
			return convertView;
		}

	}
}
