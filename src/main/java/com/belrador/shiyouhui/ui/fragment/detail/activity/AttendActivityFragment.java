/*
 * Lets the user pick one of three lesson lists, browse it page by page, and enter lessons from it
 * into the activity given by the host intent's "info" extra. A chooser button sets lessonKind,
 * which selects the endpoint for initData; the async response is stored in result and routed
 * through switchView to showListView, which parses it into the shared list and feeds
 * AttendAdapter. Every button press first asks the server for the user's session authority, and
 * only then runs its action. The adapter tracks checked rows in selectedList and posts them, or a
 * single tapped row, through attend; success reloads page one.
 */
package com.belrador.shiyouhui.ui.fragment.detail.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ActivityAttendInfo;
import com.belrador.shiyouhui.bean.ActivityAttendInfo.ListenLessonList;
import com.belrador.shiyouhui.bean.AticivtyInfo.ActivityInfoList;
import com.belrador.shiyouhui.bean.CheckAttendInfo;
import com.belrador.shiyouhui.ui.activity.detail.ActivityDetailUI;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Shows three lesson kinds to choose from. lessonKind 0 means the chooser is showing, and 1 to 3 pick
 * the list that is loaded. The chosen list is paged, and lessons from it can be submitted to the
 * activity.
 */
public class AttendActivityFragment extends Fragment implements OnClickListener {
	private int lessonKind;
	protected Button pre;
	protected Button talk;
	protected Button secpre;
	/**
	 * Holds the last endpoint chosen by getUrl, so a reload without a new choice reuses it.
	 */
	private String path;
	private LinearLayout success;
	private LinearLayout controls;
	private ActivityAttendInfo info;
	/**
	 * Accumulates rows across pages; showListView empties it only on a fresh load, not on
	 * load-more.
	 */
	private List<ListenLessonList> list = new ArrayList<ListenLessonList>();
	private TextView btn1;
	private TextView btn2;
	private TextView btn3;
	private RelativeLayout choices;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		((ActivityDetailUI) getActivity()).setAttendActivityFragment(this);
		infoList = (ActivityInfoList) getActivity().getIntent().getSerializableExtra("info");
		// The inflated view is kept and reused, so a recreated view keeps its list, footer and
		// chooser state.
		if (rootView == null) {
			rootView = initView();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A reused rootView may still be attached to its old container, and must be detached
		// before it is returned.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	protected View rootView;
	/**
	 * One-based page number, sent as page.currentPage; load-more increments it and refresh or a
	 * successful attend resets it to 1.
	 */
	public int currentPage = 1;
	private AttendAdapter adapter;
	protected PullToRefreshListView listView;
	protected FrameLayout foot;
	protected TextView laodmore;
	protected FrameLayout loading;
	/**
	 * Tells showListView to append the response to list rather than replace it; it is cleared
	 * again after an append.
	 */
	protected boolean isLoadMore = false;
	private ActivityInfoList infoList;

	private View initView() {
		rootView = View.inflate(getActivity(), R.layout.activity_attend, null);
		secpre = (Button) rootView.findViewById(R.id.secpre);
		pre = (Button) rootView.findViewById(R.id.pre);
		talk = (Button) rootView.findViewById(R.id.talk);
		btn1 = (TextView) rootView.findViewById(R.id.btn1);
		btn2 = (TextView) rootView.findViewById(R.id.btn2);
		btn3 = (TextView) rootView.findViewById(R.id.btn3);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		pre.setOnClickListener(this);
		talk.setOnClickListener(this);
		secpre.setOnClickListener(this);
		error = (FrameLayout) rootView.findViewById(R.id.error);
		success = (LinearLayout) rootView.findViewById(R.id.success);
		controls = (LinearLayout) rootView.findViewById(R.id.controls);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		loading = (FrameLayout) rootView.findViewById(R.id.loading);
		choices = (RelativeLayout) rootView.findViewById(R.id.choices);
		// The refresh listener resets paging and re-enables the load-more footer before reloading.
		setRefreshAndLoading();
		foot = (FrameLayout) View.inflate(getActivity(), R.layout.listview_foot, null);
		laodmore = (TextView) foot.findViewById(R.id.loadmore);
		laodmore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is asynchronous, so isLoadMore is already true when the response
				// reaches showListView, even though it is set after initData.
				currentPage++;
				initData();
				isLoadMore = true;
			}
		});
		// The footer is added once, here, and its text and clickability are reset by refresh and
		// onKeyDown.
		listView.getRefreshableView().addFooterView(foot);
		noDataView = View.inflate(getActivity(), R.layout.nodataview, null);
		click2refresh = (TextView) noDataView.findViewById(R.id.click2refresh);
		click2refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
		// The empty-result view lives inside the success container, so it is visible only while
		// the success state is shown.
		success.addView(noDataView);
		return rootView;
	}

	protected void setRefreshAndLoading() {
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				isLoadMore = false;
				laodmore.setText("点击加载更多...");
				laodmore.setClickable(true);
				initData();
			}
		});
	}

	protected NetState currentState = NetState.STATE_LOADING;
	protected TextView click2refresh;
	protected View noDataView;
	protected FrameLayout error;
	protected String result;

	private void initData() {
		// Shows the loading view at once; the handler replaces it with success or error when the
		// response arrives.
		currentState = NetState.STATE_LOADING;
		switchView(currentState);
		SokeApi.loadData(getUrl(), getParams(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				// An empty body only shows a toast and leaves currentState and the visible view
				// unchanged.
				if (arg2.length == 0) {
					ToastUtils.show("无数据返回");
				} else {
					// The body is kept as the raw string in result and parsed later by
					// showListView.
					if (arg0 == 200) {
						result = new String(arg2);
						currentState = NetState.STATE_SUCCESS;
					} else {
						currentState = NetState.STATE_ERROR;
					}
					switchView(currentState);
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				currentState = NetState.STATE_ERROR;
				switchView(currentState);
			}
		});

	}

	/**
	 * lessonKind values outside 1..3 leave path unchanged, so the last chosen path is returned, or null
	 * before any choice.
	 */
	private String getUrl() {
		switch (lessonKind) {
		case 1:
			path = "getPreparationLessonsByUserStag.html";
			break;
		case 2:
			path = "getSecondPreparationByUserStag.html";
			break;
		case 3:
			path = "getExplainLessonByUserStag.html";
			break;
		}
		return path;
	}

	private RequestParams getParams() {
		RequestParams params = new RequestParams();
		// infoList comes from the intent in onCreateView, so this must not run before that.
		params.put("activity_id", infoList.id);
		params.put("page.currentPage", currentPage);
		params.put("page.order_type", "");
		params.put("page.order_filed", "");

		return params;
	}

	protected void switchView(NetState state) {
		// Guards against a state switch arriving before the view exists, by building the view
		// first.
		if (rootView == null) {
			initView();
		}

		// All three containers are hidden first, so exactly one of them is visible after the
		// switch.
		error.setVisibility(View.INVISIBLE);
		success.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.INVISIBLE);
		switch (state) {
		case STATE_SUCCESS:
			success.setVisibility(View.VISIBLE);
			// The server can answer with the literal text "Error!" with a 200 status; that only
			// shows a toast and the list is left as it was.
			if ("Error!".equals(result)) {
				ToastUtils.show("数据异常");
			} else {
				showListView();
			}
			break;
		case STATE_ERROR:
			error.setVisibility(View.VISIBLE);
			break;
		case STATE_LOADING:
			loading.setVisibility(View.VISIBLE);
			break;
		}
	}

	protected enum NetState {
		STATE_SUCCESS, STATE_ERROR, STATE_LOADING;
	}

	private void showListView() {
		// Stops the pull-to-refresh spinner whether or not parsing succeeds.
		listView.onRefreshComplete();
		try {
			// On a parse failure the method returns before touching list, so the rows already
			// shown stay.
			info = GsonUtils.fromJson(result, ActivityAttendInfo.class);
		} catch (Exception e1) {
			ToastUtils.show("数据异常");
			return;
		}
		if (!isLoadMore) {
			list.clear();
			// 清空了，将全选取消
			if (adapter != null) {
				adapter.nonSelect(true);
			}
		}
		// nums is treated as the server's total row count; zero swaps the list and controls for
		// the empty view.
		if (info.nums == 0) {
			listView.setVisibility(View.GONE);
			controls.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			((TextView) noDataView.findViewById(R.id.nodata_info)).setText("您没有参加任何活动");
		} else {
			noDataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			controls.setVisibility(View.VISIBLE);
			list.addAll(info.listenLessonList);
			// The footer is disabled once all rows are loaded; for example with nums 25 and pages
			// of 10, 10 and 5 rows, the third load makes list.size() 25.
			if (info.nums == list.size()) {
				laodmore.setText("已经没有了...");
				laodmore.setClickable(false);
			}
			// The adapter and its item listener are created once per chosen list; onKeyDown nulls
			// the adapter so the next list gets a fresh one.
			if (adapter == null) {
				adapter = new AttendAdapter(list, getActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						TLog.log("position=" + position);
						// the pull-to-refresh header takes position 0
						if (position - 1 < list.size() && list.get(position - 1).is_free != 0) {
							// Only rows whose is_free is non-zero open the dialog, and confirming
							// posts that single row through attend(position - 1).
							AlertDialog.Builder builder = new Builder(getActivity());
							builder.setTitle("提示");
							builder.setMessage("确定以该资源参加比赛吗");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									adapter.attend(position - 1);
								}
							});
							builder.show();
						}
					}
				});
			} else {
				adapter.notifyDataSetChanged();
			}
			// Resets the append flag, so the next refresh or reload replaces the list unless
			// load-more sets it again.
			if (isLoadMore) {
				isLoadMore = false;
			}
			TLog.log("list.size()=" + list.size());
		}
	}

	/**
	 * Binds lesson rows with a check box, and keeps the checked rows in selectedList for a batch
	 * submit.
	 */
	class AttendAdapter extends ListViewBaseAdapter<ListenLessonList> {
		/**
		 * While true, each bind checks every row that can still attend and adds it to
		 * selectedList.
		 */
		private boolean selectedAll;
		/**
		 * While true, each bind unchecks its row and removes it from selectedList; a tap on any
		 * check box clears it.
		 */
		private boolean nonselected;
		private List<ListenLessonList> selectedList = new ArrayList<ActivityAttendInfo.ListenLessonList>();

		public AttendAdapter(List<ListenLessonList> list, Context context) {
			super(list, context);
		}

		/**
		 * A negative position submits every row in selectedList, and any other position submits
		 * only that row of list.
		 */
		public void attend(int position) {
			List<JsonEntity> infos = new ArrayList<AttendActivityFragment.JsonEntity>();
			if (position < 0) {
				// An empty selection shows a toast and sends nothing.
				if (selectedList.size() == 0) {
					ToastUtils.show("您还没有选择任何资源");
					return;
				}
				for (int i = 0; i < selectedList.size(); i++) {
					JsonEntity entity = new JsonEntity();
					entity.lesson_id = selectedList.get(i).id;
					entity.lesson_type = selectedList.get(i).type;
					infos.add(entity);
				}
			} else {
				JsonEntity entity = new JsonEntity();
				entity.lesson_id = list.get(position).id;
				entity.lesson_type = list.get(position).type;
				infos.add(entity);
			}
			ActivityInfoList infoList = (ActivityInfoList) getActivity().getIntent().getSerializableExtra("info");
			RequestParams params = new RequestParams();
			params.put("id", infoList.id);
			// The entities are sent as a JSON array; two checked rows give two objects, each with
			// lesson_id and lesson_type.
			params.put("jsonStr", GsonUtils.toJson(infos));
			SokeApi.loadData("addActivityLesson.html", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					try {
						if (Utils.isOK(arg2)) {
							ToastUtils.show("参赛成功");
							// After a successful entry, page one is reloaded, so the rows' is_free
							// flags come back from the server.
							currentPage = 1;
							initData();
						} else {
							ToastUtils.show("参赛失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show("参赛失败");
					}
				}

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					ToastUtils.show("网络异常");
				}
			});
		}

		class Holder {
			TextView check;
			TextView title;
			TextView grade;
			TextView subject;
			TextView time;
			TextView state;
		}

		public void removeItem(int position) {
			if (selectedList.contains(list.get(position))) {
				selectedList.remove(list.get(position));
			}
		}

		public void addItem(int position) {
			if (!selectedList.contains(list.get(position))) {
				selectedList.add(list.get(position));
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.activity_attend_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.grade = (TextView) convertView.findViewById(R.id.grade);
				holder.subject = (TextView) convertView.findViewById(R.id.subject);
				holder.check = (TextView) convertView.findViewById(R.id.che);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				TLog.log("holder.check=" + holder.check);
				// The check view's tag is a Boolean where true means unchecked, so the next tap
				// will check it.
				holder.check.setTag(true);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The listener is set on every bind because recycled views must act on the position
			// bound now, not the one first bound.
			holder.check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag shows the current state: true checks the row and adds it, false
					// unchecks it and removes it.
					if ((Boolean) v.getTag()) {
						v.setBackgroundResource(R.drawable.chosed);
						v.setTag(false);
						nonselected = false;
						addItem(position);
					} else {
						v.setBackgroundResource(R.drawable.unchosed);
						v.setTag(true);
						removeItem(position);
					}
				}
			});
			ListenLessonList attendInfo = list.get(position);
			holder.title.setText(attendInfo.title);
			holder.grade.setText("年级：" + (attendInfo.grade == null ? "" : attendInfo.grade));
			holder.subject.setText("学科：" + (attendInfo.subject == null ? "" : attendInfo.subject));
			// Replaces the T between date and time with a space; a null create_time would throw
			// here.
			holder.time.setText("创建时间：" + attendInfo.create_time.replace("T", " "));
			// Rows with is_free 0 are shown as already entered and hide their check box.
			if (attendInfo.is_free == 0) {
				holder.check.setVisibility(View.INVISIBLE);
			} else {
				holder.check.setVisibility(View.VISIBLE);
			}
			if (attendInfo.is_free == 0) {
				holder.state.setText("已参加");
			} else {
				holder.state.setText("可参加");
			}

			// The box first mirrors selectedList, then selectedAll can force it on, and
			// nonselected can force it off; that order decides which one wins.
			if (selectedList.contains(list.get(position))) {
				holder.check.setBackgroundResource(R.drawable.chosed);
				holder.check.setTag(false);
			} else {
				holder.check.setBackgroundResource(R.drawable.unchosed);
				holder.check.setTag(true);
			}
			if (selectedAll && attendInfo.is_free != 0) {
				holder.check.setBackgroundResource(R.drawable.chosed);
				holder.check.setTag(false);
				addItem(position);
			}
			if (nonselected) {
				holder.check.setBackgroundResource(R.drawable.unchosed);
				holder.check.setTag(true);
				removeItem(position);
			}
			return convertView;
		}

		/**
		 * selectAll adds every row that can still attend to selectedList and stays in effect until
		 * nonSelect is called, so every later bind re-checks such a row. notifyDataSetChanged
		 * rebinds later, after nonselected has been cleared.
		 */
		public void selectAll(boolean b) {
			selectedAll = b;
			notifyDataSetChanged();
			if (b) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).is_free != 0) {
						addItem(i);
					}
				}
			}
			nonselected = false;
		}

		public void nonSelect(boolean b) {
			// Empties the selection right away, and the nonselected flag makes each later rebind
			// show its box unchecked.
			nonselected = b;
			selectedList.clear();
			notifyDataSetChanged();
			// Cleared after notifyDataSetChanged, which rebinds later, so those rebinds already
			// see selectedAll false.
			selectedAll = false;
		}
	}

	@Override
	public void onClick(final View v) {
		// Every button first asks the server for session authority; the button's action runs only
		// in the success callback.
		SokeApi.loadData("getSessionAuthority.html", new RequestParams("activity_id", infoList.id),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							if (Utils.isOK(arg2)) {
								CheckAttendInfo attendInfo = GsonUtils.fromJson(arg2, CheckAttendInfo.class);
								// An authority of 1 with an attend_state other than 1 means the
								// user has not signed up, and the action is refused.
								if (attendInfo.activityInfos.attend_authority == 1
										&& attendInfo.activityInfos.attend_state != 1) {
									ToastUtils.show("您还没有报名");
								} else {
									// The view captured from the click decides the action once the
									// authority reply arrives.
									switch (v.getId()) {
									case R.id.btn1:
										adapter.selectAll(true);
										break;
									case R.id.btn2:
										adapter.nonSelect(true);
										break;
									case R.id.btn3:
										adapter.attend(-1);
										break;
									case R.id.pre:
										// Each lesson button sets lessonKind, which getUrl maps to
										// an endpoint, hides the chooser, and loads the first
										// page.
										lessonKind = 1;
										choices.setVisibility(View.GONE);
										initData();
										break;
									case R.id.secpre:
										lessonKind = 2;
										choices.setVisibility(View.GONE);
										initData();
										break;
									case R.id.talk:
										lessonKind = 3;
										choices.setVisibility(View.GONE);
										initData();
										break;
									}
								}
							} else {
								ToastUtils.show("数据异常");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show("数据异常");
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						ToastUtils.show("网络异常");
					}
				});
	}

	/**
	 * Returns true when it went back from a list to the chooser, and false when the chooser was
	 * already showing.
	 */
	public boolean onKeyDown() {
		if (lessonKind >= 1) {
			lessonKind = 0;
			// Dropping the adapter makes showListView build a new one for the next list; list is
			// emptied on that fresh load.
			adapter = null;
			currentPage = 1;
			laodmore.setText("点击加载更多...");
			laodmore.setClickable(true);
			choices.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			error.setVisibility(View.GONE);
			success.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * One entry of the jsonStr array that attend posts.
	 */
	class JsonEntity implements Serializable {
		public int lesson_id;
		public int lesson_type;

		@Override
		public String toString() {
			String s = "";
			Field[] arr = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					s += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			// Trims the final comma; lesson_id 5 and lesson_type 2 give
			// "JsonEntity[lesson_id=5\n,lesson_type=2\n]" in the order getFields returns.
			return getClass().getSimpleName() + "[" + (arr.length == 0 ? s : s.substring(0, s.length() - 1)) + "]";
		}
	}
}
