/*
 * Shows an evaluation group's details: a list header holds a horizontal strip of members, a
 * description box, two tab labels and an empty-state view, and one list below shows either the
 * group's activities or its personal evaluations. The group id from the launching intent drives
 * two independent requests; one fills the member list, description and personal evaluations, the
 * other fills the activity list. Both responses write into lists shared with the adapters and then
 * call notifyDataSetChanged. The showing_acts flag, flipped by the tab clicks, decides which list
 * MyAdapter counts and binds and how each row is laid out.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.ApiHttpClient;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.EvaActivityListInfo;
import com.belrador.shiyouhui.bean.EvaluateLessonList;
import com.belrador.shiyouhui.bean.LivePersonsInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ImageLoaderOptionUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class EvaGroupDetailInfoUI extends BaseActivity implements View.OnClickListener {
	private RelativeLayout title_bar;
	private HorizontalListView members;
	private ListView listView;
	private TextView act;
	private TextView personal;
	private EditText desc;
	private MyAdapter adapter;
	private MemberAdapter memberAdapter;
	private int id;
	private View noDataView;
	private String desc_info = "b)活动列表显示评课活动且活动状态是已截止投稿，列表状态为已评（全部活动内容评完）和待评，点击对应活动显示活动评课列表，状态为已评和未评，可做列表类型过滤，并在界面显示出已评个数与总数（例如：已评/总数：2/10），评课需根据活动设置的评价项进行评价\nc)个人评课 有获取评课资格操作，只有获取评课资格后，才可进入评课界面，评课内容为纯文本，列表状态为已评/未评/待评，列表提供过滤";

	@Override
	public int getLayoutId() {
		// The intent id is kept here, and both request URLs built in initBarTint append it, so
		// those requests rely on this method having stored it first; with no extra they are sent
		// with id 0.
		id = getIntent().getIntExtra("id", 0);
		return R.layout.eva_group_detail_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText("评课组详情");
		// Child 2 of the title bar is shown and given this listener; onClick closes the screen
		// when the clicked view has the back id.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		ViewGroup head = (ViewGroup) View.inflate(this, R.layout.eva_group_detail_ui_head, null);
		act = (TextView) head.findViewById(R.id.act);
		personal = (TextView) head.findViewById(R.id.personal);
		members = (HorizontalListView) head.findViewById(R.id.members);
		desc = (EditText) head.findViewById(R.id.desc);
		act.setOnClickListener(this);
		personal.setOnClickListener(this);
		// The header is added before setAdapter, and the header is where members, description,
		// tabs and the empty-state view live, so these scroll together with the rows.
		listView.addHeaderView(head);
		adapter = new MyAdapter();
		// group_member_infos is already built here, because field initializers run before any
		// method, so the member adapter holds the same list instance that getMembersInfo later
		// fills.
		memberAdapter = new MemberAdapter(group_member_infos, this);
		members.setAdapter(memberAdapter);
		listView.setAdapter(adapter);
		noDataView = View.inflate(this, R.layout.nodataview, null);
		// The refresh control inside the empty-state view is hidden, so it only shows the message.
		noDataView.findViewById(R.id.click2refresh).setVisibility(View.GONE);
		TextView nodata_info = (TextView) noDataView.findViewById(R.id.nodata_info);
		nodata_info.setText("暂无评课信息");
		nodata_info.setPadding(0, 0, 0, Utils.dip2px(this, 16));
		noDataView.setVisibility(View.VISIBLE);
		// The empty-state view goes last in the header, below the tabs and above the rows;
		// MyAdapter.notifyDataSetChanged shows or hides it.
		head.addView(noDataView, head.getChildCount());
		getMembersInfo();
		getActInfos();
	}

	private void getActInfos() {
		SokeApi.loadData("activity/evaluate/getGroupActivities?id=" + id, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Only a body that Utils.isOK accepts is parsed; any exception while parsing
					// or binding is caught and printed, leaving the old activity rows shown.
					if (Utils.isOK(arg2)) {
						EvaActivityListInfo info = GsonUtils.fromJson(arg2, EvaActivityListInfo.class);
						// The list is cleared before adding, so a repeated response replaces the
						// activities.
						act_evas.clear();
						act_evas.addAll(info.activities);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	private List<LivePersonsInfo.ListenRecordInfo> group_member_infos = new ArrayList<LivePersonsInfo.ListenRecordInfo>();
	private List<EvaluateLessonList> personal_evas = new ArrayList<EvaluateLessonList>();
	private List<EvaActivityListInfo.Activities> act_evas = new ArrayList<EvaActivityListInfo.Activities>();

	private void getMembersInfo() {
		SokeApi.loadData("selectUserOfEvaluate?id=" + id, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					if (Utils.isOK(arg2)) {
						LivePersonsInfo gmi = GsonUtils.fromJson(arg2, LivePersonsInfo.class);
						// The description is set before the lists, so if a later step throws, the
						// description may already be updated while the lists are not.
						desc.setText(gmi.evaluateLessonTO.description);
						// Members are appended without clearing, unlike personal_evas, so each
						// successful response adds its users after those already in the list.
						group_member_infos.addAll(gmi.basicUsers);
						personal_evas.clear();
						personal_evas.addAll(gmi.evaluateLessonList);
						// Both adapters are notified because this one response feeds the member
						// strip and the personal list.
						adapter.notifyDataSetChanged();
						memberAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtils.show("网络异常");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act:
			// A click on the tab already showing does nothing; without this guard changList would
			// flip showing_acts and the list would disagree with the highlighted tab.
			if (!showing_acts)
				changList(1);
			break;
		case R.id.personal:
			if (showing_acts)
				changList(2);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	// true: 显示活动列表; false: 显示个人评课列表
	private boolean showing_acts = true;

	private void changList(int type) {
		// The flag is flipped instead of set from type; the guards in onClick make them match.
		// Example: showing activities, tapping the personal tab calls changList(2), the flag
		// becomes false, personal gets the highlight and getCount switches to
		// personal_evas.size().
		showing_acts = !showing_acts;
		if (type == 1) {
			act.setTextColor(0xffffffff);
			act.setBackgroundColor(0xff56ABE4);
			personal.setTextColor(0xff000000);
			// 0x0 is a fully transparent colour, clearing the unselected tab's background.
			personal.setBackgroundColor(0x0);
		} else {
			act.setTextColor(0xff000000);
			act.setBackgroundColor(0x0);
			personal.setTextColor(0xffffffff);
			personal.setBackgroundColor(0xff56ABE4);
		}
		// This refreshes rows and also updates the empty-state view for the newly selected list.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds each member's avatar and display name; rows are cast to ListenRecordInfo, so the list
	 * passed in must hold only that type.
	 */
	class MemberAdapter extends ListViewBaseAdapter {
		class Holder {
			ImageView icon;
			TextView name;
		}

		public MemberAdapter(List list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h;
			// Views are inflated once and their child views cached in a Holder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(), R.layout.normal_header_item, null);
				h = new Holder();
				h.icon = (ImageView) convertView.findViewById(R.id.icon);
				h.name = (TextView) convertView.findViewById(R.id.icon_name);
				convertView.setTag(h);
			} else {
				h = (Holder) convertView.getTag();
			}
			LivePersonsInfo.ListenRecordInfo nfo = (LivePersonsInfo.ListenRecordInfo) list.get(position);
			ImageLoader.getInstance().displayImage(Utils.getHeaderUri(nfo.file_path, nfo.user_stag, nfo.personPic),
					h.icon, ImageLoaderOptionUtils.options);
			h.name.setText(nfo.display_name);

			return convertView;
		}

	}

	class MyAdapter extends BaseAdapter {

		class Holder {
			ImageView icon;
			TextView icon_name;
			EditText content;
			TextView title, materail, time;
			RatingBar stars;
		}

		@Override
		public int getCount() {
			// The row count follows the current tab, so the same adapter serves both lists.
			return showing_acts ? act_evas.size() : personal_evas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h;
			if (convertView == null) {
				h = new Holder();
				convertView = View.inflate(getBaseContext(), R.layout.eva_end_commend_item, null);
				h.icon = (ImageView) convertView.findViewById(R.id.icon);
				h.icon_name = (TextView) convertView.findViewById(R.id.icon_name);
				h.content = (EditText) convertView.findViewById(R.id.content);
				h.title = (TextView) convertView.findViewById(R.id.title);
				h.materail = (TextView) convertView.findViewById(R.id.materail);
				h.time = (TextView) convertView.findViewById(R.id.time);
				h.stars = (RatingBar) convertView.findViewById(R.id.stars);
				convertView.setTag(h);
			} else {
				h = (Holder) convertView.getTag();
			}
			// Both modes share one row layout and rows are recycled, so every branch must set the
			// visibility of each field it uses; a row first bound in activity mode would otherwise
			// keep its personal fields hidden.
			if (showing_acts) {
				EvaActivityListInfo.Activities info = act_evas.get(position);
				h.title.setText("活动标题：" + info.title);
				h.materail.setText("组织单位：" + info.orgName);
				h.materail.setVisibility(View.VISIBLE);
				h.stars.setVisibility(View.GONE);
				h.time.setVisibility(View.GONE);
				h.icon_name.setVisibility(View.GONE);
				h.icon.setVisibility(View.GONE);
				h.content.setVisibility(View.GONE);
			} else {
				h.stars.setVisibility(View.VISIBLE);
				h.time.setVisibility(View.VISIBLE);
				h.icon_name.setVisibility(View.VISIBLE);
				h.materail.setVisibility(View.VISIBLE);
				h.icon.setVisibility(View.VISIBLE);
				h.content.setVisibility(View.VISIBLE);
				EvaluateLessonList evo = personal_evas.get(position);
				h.icon_name.setText(evo.displayName);
				h.title.setText(evo.resource_title);
				h.content.setText(evo.close_reason);
				// Grade and subject are joined, with null parts left out; for example grade null
				// and subject "Math" shows "Math", and both null hides the line.
				if (evo.resource_grade == null && evo.resource_subject == null) {
					h.materail.setVisibility(View.GONE);
				} else {
					h.materail.setVisibility(View.VISIBLE);
					h.materail.setText((evo.resource_grade == null ? "" : evo.resource_grade) + (evo.resource_subject == null ? "" : evo.resource_subject));
				}
				// Each "T" in the modify time becomes a space, so a date and time joined by T show
				// with a space between them.
				h.time.setText(evo.modify_time.replace("T", " "));
				h.stars.setRating(evo.star);
				ImageLoader.getInstance().displayImage(ApiHttpClient.getAbsoluteApiUrl(evo.picPath), h.icon, ImageLoaderOptionUtils.options);
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// The empty-state view is updated before the base notification, so it matches the
			// current tab's count.
			if (getCount() == 0)
				noDataView.setVisibility(View.VISIBLE);
			else
				noDataView.setVisibility(View.GONE);
			super.notifyDataSetChanged();
		}

	}

}
